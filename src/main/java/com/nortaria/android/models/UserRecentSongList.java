/*
 * Fixes BaseListResult's element type to UserRecentSong and adds no members.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseListResult;

public class UserRecentSongList extends BaseListResult<UserRecentSong> {
}
