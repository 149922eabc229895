package com.pelrorio.core.async;

/**
 * The work of an async task: doCall in the background, then onSuccess or onFail, then doRelease.
 */
public interface IAsyncTaskContent<D> {
    D doCall() throws Exception;
    void onSuccess(D data);
    void onFail(Throwable e);
    void doRelease();
}
