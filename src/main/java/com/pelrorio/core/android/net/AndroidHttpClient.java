/*
 * Each call builds a separate DefaultHttpClient and writes the agent and timeouts into its
 * parameters, which all of its requests then use.
 */
package com.pelrorio.core.android.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP client for the SDK's requests on Android: the given user agent and 20 s timeouts.
 */
public class AndroidHttpClient {

    private static final int TIMEOUT_MS = 20000;

    public static HttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        // The connection timeout limits how long connecting may take, and the socket timeout
        // limits each wait for data; both are 20000 ms.
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        return client;
    }
}
