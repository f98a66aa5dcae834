/*
 * Counts image searches per calendar day against a fixed limit of 5, storing the count in
 * preferences under a key that includes the date string. Each read or increase first checks
 * whether the day has changed, and if so reloads the count stored for the new day, which defaults
 * to 0.
 */
package com.nortaria.android.controller.image;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.utils.PreferenceUtils;
import com.nortaria.library.utils.DateUtils;

public class ImageSearchDailyLimitChecker {
	private static ImageSearchDailyLimitChecker mInstance;
	private final static int DAILY_LIMIT = 5;
	private String mToday;
	private int mUsage;
	
	public static synchronized ImageSearchDailyLimitChecker getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ImageSearchDailyLimitChecker();
		}
		
		return mInstance;
	}
	
	private ImageSearchDailyLimitChecker()
	{
		init();
	}
	
	private void init()
	{
		mToday = DateUtils.getTodayString();
		mUsage = PreferenceUtils.get(SharyApplication.getContext(), "ImageSearchDaily:" + mToday, 0);
	}

	private void checkIsSameDay() 
	{
		String todayCheck = DateUtils.getTodayString();
		if (todayCheck.equals(mToday) == false)
		{
			init();
		}
	}
	
	private int getTodayUsage()
	{
		checkIsSameDay();
		
		return mUsage;
	}
	
	/**
	 * 사용 횟수 증가
	 */
	public void increase()
	{
		checkIsSameDay();
		mUsage++;
		
		// Writing after each increase keeps the day's count across app restarts.
		PreferenceUtils.set(SharyApplication.getContext(), "ImageSearchDaily:" + mToday, mUsage);
	}
	
	/**
	 * 일일 사용량 이하일 때
	 */
	public boolean isUnderLimit()
	{
		return getTodayUsage() < DAILY_LIMIT;
	}
	
	/**
	 * 일일 최대 사용량
	 */
	public int getDailyLimit()
	{
		return DAILY_LIMIT;
	}
}
