/*
 * Receives a request's result: the data on success or the error on failure.
 */
package com.pelrorio.core.net;

public interface ICallback<D> {
	public void onSuccess(D data);
	public void onFail(Throwable e);
}
