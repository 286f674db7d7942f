/*
 * Process-wide lookup of private keys, certificates and secret keys by a string name. All three
 * maps are static, so every instance and caller shares the same entries.
 */
package com.velroza.security.util;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class KeyCache {


	private static Map pkCache=new HashMap();
	private static Map certCache=new HashMap();
	private static Map keyCache=new HashMap();
	
	public KeyCache() {
	
	}
	
	
	public static void putPrivateKey(String skey,PrivateKey pk){
		// Null names or values are silently skipped, so a null from getPrivateKey means nothing
		// was stored under that name; a repeated name replaces the earlier key.
		if(skey !=null && pk !=null){
			pkCache.put(skey, pk);
		}
	}
	
	public static PrivateKey getPrivateKey(String skey){
		return (PrivateKey)pkCache.get(skey);
	}

	
	public static void putCertificate(String skey,Certificate pk){
		if(skey !=null && pk !=null){
			certCache.put(skey, pk);
		}
	}
	
	public static Certificate getCertificate(String skey){
		return (Certificate)certCache.get(skey);
	}
	
	public static void putSecretKey(String skey,SecretKey pk){
		if(skey !=null && pk !=null){
			keyCache.put(skey, pk);
		}
	}
	
	/**
	 * Each kind of key lives in its own map, so one name can hold a private key, a certificate and
	 * a secret key at once.
	 */
	public static SecretKey getSecretKey(String skey){
		return (SecretKey)keyCache.get(skey);
	}
	
	
}
