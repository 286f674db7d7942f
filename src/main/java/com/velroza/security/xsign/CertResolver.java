package com.velroza.security.xsign;

import java.security.cert.Certificate;

/**
 * Interface for certificate resolver
 */
public interface CertResolver {

    /**
     * resolvee is untyped, so each implementation decides which objects it accepts.
     */
    public Certificate[] resolve(Object resolvee);

}
