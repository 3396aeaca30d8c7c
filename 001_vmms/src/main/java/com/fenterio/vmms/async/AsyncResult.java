/*
 * Pairs a result value with an exception, both fixed at construction and exposed through final
 * getters; run does nothing.
 */
package com.fenterio.vmms.async;

public class AsyncResult implements Runnable {

    public AsyncResult(Object value, Exception error) {
        this.value = value;
        this.error = error;
    }

    public void run() {}

    public final Object getValue() {
        return value;
    }

    private Object value;

    public final Exception getError() {
        return error;
    }

    private Exception error;
}
