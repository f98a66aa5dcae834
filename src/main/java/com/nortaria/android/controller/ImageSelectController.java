/*
 * Passes an image choice to a single listener anywhere in the process. setListener keeps a weak
 * reference, and onImageSelected forwards the thumbnail and full strings only while that listener
 * is alive; otherwise the call is dropped. The one instance comes from a holder class.
 */
package com.nortaria.android.controller;

import java.lang.ref.WeakReference;

public class ImageSelectController {
    private WeakReference<OnImageSelectListener> mListener;

    public static ImageSelectController getInstance() {
        return ImageSelectController.LazyHolder.INSTANCE;
    }

    private ImageSelectController() {

    }

    public void setListener(OnImageSelectListener listener) {
        // Each call replaces the previous listener. The weak reference does not keep it alive.
        mListener = new WeakReference<>(listener);
    }

    public void onImageSelected(String thumb, String full) {
        if (mListener != null) {
            if (mListener.get() != null) {
                mListener.get().onSelected(thumb, full);
            }
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once.
     */
    private static class LazyHolder {
        private static final ImageSelectController INSTANCE = new ImageSelectController();
    }


    public interface OnImageSelectListener {
        void onSelected(String thumb, String full);
    }
}
