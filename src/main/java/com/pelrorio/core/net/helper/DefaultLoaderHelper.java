/*
 * Default loader factory: builds an Apache DefaultHttpClient tagged with a user agent and wraps
 * task content in a new ThreadAsyncTask. getUserAgent returns a fixed string that callers can pass
 * to buildHttpClient.
 */
package com.pelrorio.core.net.helper;

import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.async.ThreadAsyncTask;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public class DefaultLoaderHelper<D> implements ILoaderHelper<D> {

    @Override
    public HttpClient buildHttpClient(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        // The agent is set on the client's own params, so every request this client sends carries
        // it.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    @Override
    public IAsyncTask<D> buildConnectionTask(IAsyncTaskContent<D> content) {
        return new ThreadAsyncTask<>(content);
    }

    @Override
    public String getUserAgent() {
        return "Trash";
    }
}
