/*
 * Plain holder of a document's URI, content stream and content type.
 */
package com.velroza.security.xsign;

import java.io.InputStream;

public class DocumentDetail {

	public String uri=null;
	public InputStream stream=null;
	public String contentType=null;

	
}
