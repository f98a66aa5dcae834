package com.nortaria.android.fragment.dialogs;

import com.nortaria.android.fragment.base.DialogFragmentBase;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.metatag.FragmentImageSearch;

/**
 * Full-screen dialog whose content is FragmentImageSearch built with an empty artist and title.
 */
public class BingImageSearchDialogs extends DialogFragmentBase
{

	@Override
	protected FragmentBase onCreateFragment()
	{
		return FragmentImageSearch.newInstance("", "");
	}

	@Override
	protected boolean isFullScreen()
	{
		return true;
	}

}
