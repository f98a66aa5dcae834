package com.nortaria.android.fragment.dialogs;

import com.nortaria.android.fragment.FragmentImageSearch;
import com.nortaria.android.fragment.base.DialogFragmentBase;
import com.nortaria.android.fragment.base.FragmentBase;

/**
 * Full-screen dialog whose content is FragmentImageSearch built with an empty string argument.
 */
public class BingImageSearchDialogs extends DialogFragmentBase
{

	@Override
	protected FragmentBase onCreateFragment()
	{
		return FragmentImageSearch.newInstance("");
	}

	@Override
	protected boolean isFullScreen()
	{
		return true;
	}

}
