package com.nortaria.android.models.music;

import com.nortaria.android.models.base.BaseListResult;

/**
 * Concrete subtype that fixes the list element type to MusicLike.
 */
public class MusicLikeList extends BaseListResult<MusicLike> {
}
