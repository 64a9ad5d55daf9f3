package com.valrotra.client.webservice;

import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Helpers for the tokens the server hands out.
 */
public class HttpRequestHelper {

    /**
     * Built once and shared. It checks neither the signature nor the expiry nor the audience, so
     * the claims it yields prove nothing.
     */
    private static final JwtConsumer UNTRUSTED_CONSUMER = new JwtConsumerBuilder()
            .setSkipAllValidators()
            .setDisableRequireSignature()
            .setSkipSignatureVerification()
            .build();

    /**
     * Reads the claims of a JWT without checking its signature or validity; only for looking at
     * the token locally, e.g. at its expiry, never for trusting it.
     */
    public static JwtClaims getUntrustedClaims(String token) throws InvalidJwtException {
        // Still throws InvalidJwtException when the token cannot be parsed at all.
        return UNTRUSTED_CONSUMER.processToClaims(token);
    }
}
