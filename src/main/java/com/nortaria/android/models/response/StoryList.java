package com.nortaria.android.models.response;

import com.nortaria.android.models.Story;
import com.nortaria.android.models.base.BaseListResult;

/**
 * Contains a list of stories
 *
 */
public class StoryList extends BaseListResult<Story> {
}
