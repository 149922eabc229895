/*
 * Checks that Loader's GET works with both the plain helper and the Android helper, and that an
 * HTTP error reaches the failure callback. The response body is turned into a String through an
 * inline override of parse. load runs one request against the test server and waits up to 5 s for
 * either callback.
 */
package com.pelrorio.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.AdmanTestBase;
import com.pelrorio.core.android.net.helper.AndroidLoaderHelper;
import com.pelrorio.core.net.helper.DefaultLoaderHelper;
import com.pelrorio.core.net.helper.ILoaderHelper;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class LoaderTest extends AdmanTestBase {

    /**
     * Returns a one-element array that whichever callback runs fills in: the body on success, or
     * "failed: " plus the exception message on failure.
     */
    private String[] load(ILoaderHelper<String> helper, String path) {
        String[] result = new String[1];
        new Loader<String>(helper) {
            @Override
            protected String parse(byte[] body) {
                return new String(body, StandardCharsets.UTF_8);
            }
        }.GET(server.baseUrl() + path, new ICallback<String>() {
            @Override
            public void onSuccess(String data) {
                result[0] = data;
            }

            @Override
            public void onFail(Throwable e) {
                result[0] = "failed: " + e.getMessage();
            }
        });
        // Asserting runUntil's result makes a missing callback fail here, instead of returning a
        // null slot to the caller.
        assertTrue(runUntil(() -> result[0] != null, 5000));
        return result;
    }

    @Test
    public void bothHelpersLoadThroughLoader() {
        assertEquals("<html><body>landing</body></html>", load(new DefaultLoaderHelper<>(), "/landing/x")[0]);
        assertEquals("<html><body>landing</body></html>", load(new AndroidLoaderHelper<>(), "/landing/y")[0]);
        // A path that the server does not serve must reach onFail with a message such as "failed:
        // HTTP 404".
        assertTrue(load(new AndroidLoaderHelper<>(), "/nothing")[0].startsWith("failed: HTTP 404"));
    }
}
