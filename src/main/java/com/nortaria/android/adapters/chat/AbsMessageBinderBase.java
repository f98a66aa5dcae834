/*
 * Contract for message content binders: give the layout to inflate, look up its views once in
 * onViewCreated, then fill them for each message in bindData.
 */
package com.nortaria.android.adapters.chat;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;

import com.nortaria.android.models.chat.ChatMessage;

public abstract class AbsMessageBinderBase {

    protected abstract void onViewCreated(View view);

    protected abstract void bindData(Context context, ChatMessage message);

    @LayoutRes
    protected abstract int getMessageViewLayout();


}
