/*
 * Holds the Context given at construction; start and handleTopMenu have empty bodies, so calling
 * them has no effect.
 */
package com.nortaria.android.helper;

import android.content.Context;

public class MainAnimationHelper
{
    Context mContext;

    public MainAnimationHelper(Context context)
    {
        mContext = context;
    }

    public void start()
    {

    }

    public void handleTopMenu()
    {

    }
}
