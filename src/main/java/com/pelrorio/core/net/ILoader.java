/*
 * Issues requests for a URL with a method, and reports the result to a callback.
 */
package com.pelrorio.core.net;

public interface ILoader<D> {
	public void request(String url, RequestMethod method, ICallback<D> callback);
	public void GET(String url, ICallback<D> callback);
}
