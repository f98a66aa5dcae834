package com.nortaria.android.models.response;

import com.nortaria.android.models.Story;
import com.nortaria.android.models.base.BaseListResult;

/**
 * {"result", "nextpage", "list": [Story rows]}.
 */
public class StoryListResponse extends BaseListResult<Story> {
}
