/*
 * compute is final and returns whatever doWork gives, so a subclass cannot get round doWork by
 * overriding compute.
 */
package com.obnomex.base;

/**
 * BooleanAsyncTask whose work method is doWork().
 */
public abstract class SimpleTask extends BooleanAsyncTask {

    protected abstract Boolean doWork();

    @Override
    protected final Boolean compute() {
        return this.doWork();
    }
}
