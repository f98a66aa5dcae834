/*
 * Declares the two callbacks through which a data loader reports its outcome.
 */
package com.nortaria.android.dataloader.base;

public interface DataLoaderInterface {
    public void onSuccess();

    public void onFailed();
}
