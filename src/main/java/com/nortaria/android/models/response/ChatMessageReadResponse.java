package com.nortaria.android.models.response;

import com.nortaria.android.models.ChatMessageReadPayload;
import com.nortaria.android.models.base.BaseHttpResponse;

/**
 * {"result": n, "data": {"last_msg_id": ...}}: how far the room is read.
 */
public class ChatMessageReadResponse extends BaseHttpResponse<ChatMessageReadPayload> {
}
