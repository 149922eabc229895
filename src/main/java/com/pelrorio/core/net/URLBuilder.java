/*
 * Each putQuery appends one encoded pair and returns the builder for chaining; toString gives the
 * URL built so far.
 */
package com.pelrorio.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A base URL with query parameters appended in the order they are put; null values are skipped.
 */
public class URLBuilder {

    private final StringBuilder url;
    private boolean hasQuery;

    public URLBuilder(String baseUrl) {
        this.url = new StringBuilder(baseUrl);
        // A base URL that already contains '?' makes the first pair start with '&'.
        this.hasQuery = baseUrl.contains("?");
    }

    public URLBuilder putQuery(String name, Object value) {
        if (value == null)
            return this;
        url.append(hasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(String.valueOf(value)));
        hasQuery = true;
        return this;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
