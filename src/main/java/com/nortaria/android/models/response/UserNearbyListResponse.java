package com.nortaria.android.models.response;

import com.nortaria.android.models.User;
import com.nortaria.android.models.base.BaseListResult;

/**
 * {"result", "nextpage", "list": [User rows]}.
 */
public class UserNearbyListResponse extends BaseListResult<User> {
}
