package com.velroza.security.xsign;

import java.io.Serializable;

/**
 * class encapsulating keystore properties
 */
public class KeyStoreFileProp implements Serializable {

    protected String type = null;
    protected char[] password = null;

    /**
     * new instance
     * @param type keystore type
     * @param password keystore password
     */
    public KeyStoreFileProp(String type, char[] password) {
        this.type = type;
        // The password passes through encrypt when stored and decrypt when read. Here both return
        // the same array unchanged, so caller changes to that array show through, and subclasses
        // override the two as a pair.
        this.password = this.encrypt(password);
    }

    public String getType() {
        return this.type;
    }

    public char[] getPassword() {
        return this.decrypt(password);
    }

    protected char[] encrypt(char[] password) {return password;}

    protected char[] decrypt(char[] password) {return password;}

}
