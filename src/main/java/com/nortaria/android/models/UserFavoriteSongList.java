/*
 * Fixes BaseListResult's element type to UserFavoriteSong and adds no members.
 */
package com.nortaria.android.models;

import com.nortaria.android.models.base.BaseListResult;

public class UserFavoriteSongList extends BaseListResult<UserFavoriteSong> {
}
