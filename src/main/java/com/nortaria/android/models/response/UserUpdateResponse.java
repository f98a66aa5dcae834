package com.nortaria.android.models.response;

import com.nortaria.android.models.UserUpdateResult;
import com.nortaria.android.models.base.BaseHttpResponse;

/**
 * {"result": n, "data": UserUpdateResult}: name and photo after a profile update.
 */
public class UserUpdateResponse extends BaseHttpResponse<UserUpdateResult> {
}
