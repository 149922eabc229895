package com.pelrorio.core.async;

/**
 * A task that runs once off the caller's thread.
 */
public interface IAsyncTask<D> {
    void execute();
}
