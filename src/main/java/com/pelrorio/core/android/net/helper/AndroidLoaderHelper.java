/*
 * Supplies the Android-side pieces for loading: an HTTP client built with a given user agent, a
 * fixed user agent string, and a background task that wraps an IAsyncTaskContent. The task's call,
 * exception, success and finally hooks each forward to the matching content method. The content
 * therefore holds all the work, while SafeAsyncTask decides when each hook runs.
 */
package com.pelrorio.core.android.net.helper;

import com.pelrorio.core.android.async.SafeAsyncTask;
import com.pelrorio.core.android.net.AndroidHttpClient;
import com.pelrorio.core.async.IAsyncTask;
import com.pelrorio.core.async.IAsyncTaskContent;
import com.pelrorio.core.net.helper.ILoaderHelper;

import org.apache.http.client.HttpClient;

public class AndroidLoaderHelper<D> implements ILoaderHelper<D>{

	public HttpClient buildHttpClient(String userAgent) {
		return AndroidHttpClient.newInstance(userAgent);
	}

	public IAsyncTask<D> buildConnectionTask(final IAsyncTaskContent<D> content){
		return new SafeAsyncTask<D>(){
			@Override
			public D call() throws Exception {
				return content.doCall();
			}

			@Override
			protected void onException(Exception e) throws RuntimeException {
				content.onFail(e);
			}

			@Override
			protected void onSuccess(D data) throws Exception {
				content.onSuccess(data);
			}

			@Override
			protected void onFinally() throws RuntimeException {
				content.doRelease();
			}
		};
	}

	public String getUserAgent() {
		return "Android";
	}

}
