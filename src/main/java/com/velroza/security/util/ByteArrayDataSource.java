/*
 * Serves a fixed byte array as a javax.activation DataSource with a caller-given content type and
 * optional name.
 */
package com.velroza.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import javax.activation.DataSource;

public class ByteArrayDataSource implements DataSource, Serializable{

	private static final long serialVersionUID = 9179194301410526578L;
	
	byte[] bytes = null;
    String contentType = null;
    String soureName = null;

    
    public ByteArrayDataSource(byte[] bytes, String contentType){
        // The array is stored as given, not copied, so later changes to the caller's array show up
        // in every stream.
        this.bytes = bytes;
        this.contentType = contentType;
    }

    public InputStream getInputStream() throws IOException {
        // Each call returns a new stream starting at byte zero, so the data can be read any number
        // of times.
        ByteArrayInputStream bai = new ByteArrayInputStream(bytes);
        return bai;
    }
    
    public OutputStream getOutputStream() throws IOException {
        // The returned buffer is not linked to bytes; writing to it never changes what
        // getInputStream returns.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        return baos;
    }

    public String getContentType() {
        return contentType;
    }
    public String getName() { return soureName; }
    /**
     * getName returns null until this is called.
     */
    public void setName(String s) { soureName=s; }
}
