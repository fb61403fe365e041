package com.norlelio.core.v1.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes the raw pieces of a request URI.
 */
public class Decoder {

    private Decoder() {}

    /**
     * Percent-decodes one path segment as UTF-8. Unlike in a query string, a "+" in a path is a
     * plus, not a space.
     */
    public static String decodePathSegment(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported encoding: UTF-8", e);
        }
    }
}
