/*
 * Decides whether the user counts as subscribed by combining a flag saved in preferences with a
 * 31-day free trial counted from the registration date. getInstance keeps one shared instance and
 * swaps in the newest context. init sets up IabHelper and, once setup succeeds, queries the
 * inventory. The inventory listener sets the flag to true if any owned "subs" SKU has purchase
 * state 0, and to false otherwise. release disposes the helper, and the listener then ignores late
 * results.
 */
package com.nortaria.android.helper;

import android.content.Context;

import com.nortaria.android.billing.util.IabHelper;
import com.nortaria.android.billing.util.IabResult;
import com.nortaria.android.billing.util.Inventory;
import com.nortaria.android.billing.util.Purchase;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.utils.DateUtils;
import com.nortaria.android.utils.PreferenceUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BillingHelper {
	Context mContext;

	public static BillingHelper getInstance(Context context) {
		if (helper == null) {
			helper = new BillingHelper(context);
		} else {
			// The existing instance is reused and only its context is replaced by the latest
			// argument.
			helper.mContext = context;
		}
		return helper;
	}

	static BillingHelper helper;
	IabHelper mHelper;

	public BillingHelper(Context context) {
		this.mContext = context;

		// Reloads the static flag from preferences; with the shared instance this happens once per
		// process.
		isSubscribed = PreferenceUtils.get(mContext, "SUBSCRIBE_PRODUCT", false);
	}

	private static boolean isSubscribed = false;

	public static boolean isSubscribed(Context context) {
		return isSubscribed || isFreeTrialPeriod(context);
	}

	private static boolean isFreeTrialPeriod(Context context) {
		String regDate = User.getRegdate();
		Date date = DateUtils.parseDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"), regDate);

		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// For a registration at time T, the trial covers T through T plus 31 days inclusive; a
		// current time before T gives false.
		c.add(Calendar.DAY_OF_MONTH, 31);

		Date now = new Date();
		// 1month free trial service
		return now.getTime() >= date.getTime() && now.getTime() <= c.getTime().getTime();
	}

	public static void setSubScribed(Context context, boolean bBuy) {
		// A null context leaves both the cached flag and the saved preference unchanged.
		if (context != null) {
			isSubscribed = bBuy;
			PreferenceUtils.set(context, "SUBSCRIBE_PRODUCT", bBuy);
		}
	}

	// Query inventory 가 완료되면 호출될 listener
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// mHelper is null after release, so a result arriving after that is ignored.
			if (mHelper != null && mContext != null) {
				if (result.isFailure()) {
					return;
				}

				List<String> inappList = inventory.getAllOwnedSkus("subs");

				for (String inappSku : inappList) {
					Purchase premiumPurchase = inventory.getPurchase(inappSku);

					// 0 is the purchased state in the in-app billing purchase data; one such
					// subscription is enough.
					if (premiumPurchase != null && premiumPurchase.getPurchaseState() == 0) {
						setSubScribed(mContext, true);
						return;
					}
				}
				// No owned subscription was found, so a flag saved earlier is cleared.
				setSubScribed(mContext, false);
			}
		}
	};

	public void init() {

		mHelper = new IabHelper(
				mContext,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");

		mHelper.enableDebugLogging(false);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}

				if (mHelper == null || mContext == null)
					return;

				mHelper.queryInventoryAsync(true, mGotInventoryListener);
			}
		});
	}

	public void release() {
		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Nulled even when dispose throws, so the setup and inventory callbacks stop acting on
			// it.
			mHelper = null;
		}

	}

}
