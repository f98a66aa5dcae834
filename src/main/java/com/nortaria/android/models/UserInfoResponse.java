/*
 * Fixes BaseHttpResponse's payload type to UserInfo and adds no members.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseHttpResponse;

public class UserInfoResponse extends BaseHttpResponse<UserInfo> {
}
