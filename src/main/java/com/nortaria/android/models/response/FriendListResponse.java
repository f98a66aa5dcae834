package com.nortaria.android.models.response;

import com.nortaria.android.models.Friend;
import com.nortaria.android.models.base.BaseListResult;

/**
 * {"result", "nextpage", "list": [Friend rows]}.
 */
public class FriendListResponse extends BaseListResult<Friend> {
}
