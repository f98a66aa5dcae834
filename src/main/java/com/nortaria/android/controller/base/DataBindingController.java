/*
 * Abstract base with a load status, a change-notification hook for subclasses, and empty bind and
 * unbind steps.
 */
package com.nortaria.android.controller.base;

public abstract class DataBindingController<T> {

    enum Status {
        INIT, LOADING, UPDATED, FAILED
    }

    protected abstract void notifyChange();

    public interface OnDataBindListener<T> {
        void onBindData(boolean isSuccess, T result);
    }

    protected void bind() {}

    protected void unBind() {}

    Status mCurrentStatus;
}
