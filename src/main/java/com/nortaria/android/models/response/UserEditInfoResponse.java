package com.nortaria.android.models.response;

import com.nortaria.android.models.UserEditInfo;
import com.nortaria.android.models.base.BaseHttpResponse;

/**
 * {"result": n, "data": UserEditInfo}: the signed-in member's profile for editing.
 */
public class UserEditInfoResponse extends BaseHttpResponse<UserEditInfo> {
}
