package com.velroza.security.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SecUtil {

	public SecUtil() {

	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns 0 or -1, then closes the input
	 * stream.
	 */
	public static byte[] readStream(InputStream is)throws Exception {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int iret = 0;
			while ((iret = is.read(temp)) > 0) {
				bao.write(temp, 0, iret);
			}
			is.close();
			bao.close();
			return bao.toByteArray();
		}
		
	
}
