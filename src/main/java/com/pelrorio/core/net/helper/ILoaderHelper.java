/*
 * Contract for building the HTTP client and async connection task a loader uses, plus the user
 * agent to send.
 */
package com.pelrorio.core.net.helper;

import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;

import org.apache.http.client.HttpClient;

public interface ILoaderHelper<D> {

    HttpClient buildHttpClient(String userAgent);
    IAsyncTask<D> buildConnectionTask(IAsyncTaskContent<D> content);
    String getUserAgent();
}
