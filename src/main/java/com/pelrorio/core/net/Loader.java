/*
 * request() builds the agent and a new client, then passes the helper's task a content object. Its
 * doCall performs the HTTP exchange and the parse, its callbacks forward to ICallback, and
 * doRelease shuts the client down. The prefix is static, so setUserAgent changes the agent for
 * later requests of every Loader. Subclasses implement only parse().
 */
package com.pelrorio.core.net;

import com.pelrorio.core.android.net.helper.AndroidLoaderHelper;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.ILoaderHelper;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Loads a URL through the helper's HTTP client and task, and turns the body into D. The user agent
 * sent is the shared prefix followed by the helper's own agent.
 */
public abstract class Loader<D> implements ILoader<D> {

    /**
     * The prefix starts empty, so until setUserAgent is called only the helper's agent is sent.
     */
    private static String userAgent = "";

    public static String getUserAgent() {
        return userAgent;
    }

    public static void setUserAgent(String value) {
        userAgent = value;
    }

    protected final ILoaderHelper<D> helper;

    public Loader() {
        this(new AndroidLoaderHelper<D>());
    }

    public Loader(ILoaderHelper<D> helper) {
        this.helper = helper;
    }

    protected abstract D parse(byte[] body) throws Exception;

    @Override
    public void GET(String url, ICallback<D> callback) {
        request(url, RequestMethod.GET, callback);
    }

    @Override
    public void request(final String url, final RequestMethod method, final ICallback<D> callback) {
        // The two parts are joined with no separator, e.g. prefix "X " and helper agent "Y" give
        // "X Y".
        final String agent = userAgent + helper.getUserAgent();
        final HttpClient client = helper.buildHttpClient(agent);

        helper.buildConnectionTask(new IAsyncTaskContent<D>() {
            @Override
            public D doCall() throws Exception {
                // Any method other than POST sends a GET.
                HttpUriRequest request = method == RequestMethod.POST ? new HttpPost(url) : new HttpGet(url);
                request.setHeader("User-Agent", agent);
                HttpResponse response = client.execute(request);
                int status = response.getStatusLine().getStatusCode();
                // A missing entity yields an empty array, so parse() gets zero bytes rather than
                // null.
                byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
                // Statuses from 400 up fail through onFail with the status and URL; anything below
                // 400 reaches parse().
                if (status >= 400)
                    throw new IOException("HTTP " + status + " for " + url);
                return parse(body);
            }

            @Override
            public void onSuccess(D data) {
                if (callback != null)
                    callback.onSuccess(data);
            }

            @Override
            public void onFail(Throwable e) {
                if (callback != null)
                    callback.onFail(e);
            }

            @Override
            public void doRelease() {
                client.getConnectionManager().shutdown();
            }
        }).execute();
    }
}
