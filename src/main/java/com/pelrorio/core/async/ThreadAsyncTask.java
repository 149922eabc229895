/*
 * Each execute() runs exactly one of onFail or onSuccess, and doRelease follows either one.
 */
package com.pelrorio.core.async;

/**
 * Runs the content on a new thread; the callbacks come on that thread too.
 */
public class ThreadAsyncTask<D> implements IAsyncTask<D> {

    private final IAsyncTaskContent<D> content;

    public ThreadAsyncTask(IAsyncTaskContent<D> content) {
        this.content = content;
    }

    @Override
    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                D data;
                try {
                    data = content.doCall();
                } catch (Throwable e) {
                    content.onFail(e);
                    content.doRelease();
                    return;
                }
                // The finally block makes doRelease run even when onSuccess throws; that exception
                // still ends the thread.
                try {
                    content.onSuccess(data);
                } finally {
                    content.doRelease();
                }
            }
        }).start();
    }
}
