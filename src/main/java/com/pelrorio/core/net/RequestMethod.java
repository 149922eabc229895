/*
 * Loader.request sends POST for POST and GET for anything else.
 */
package com.pelrorio.core.net;

public enum RequestMethod {
    GET,
    POST
}
