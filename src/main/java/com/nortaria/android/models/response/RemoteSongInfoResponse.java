package com.nortaria.android.models.response;

import com.nortaria.android.models.RemoteSongInfo;
import com.nortaria.android.models.base.BaseHttpResponse;

/**
 * {"result": found|notfound, "data": RemoteSongInfo}: a registered song's counts and like state.
 */
public class RemoteSongInfoResponse extends BaseHttpResponse<RemoteSongInfo> {
}
