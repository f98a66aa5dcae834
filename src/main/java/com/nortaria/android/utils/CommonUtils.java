/*
 * Static helpers shared across the app's screens. They build dialogs and the tagged loading
 * fragment, start activities and the Background service, read package version data, apply asset
 * fonts, and format distances and addresses. They also pick default profile images and send
 * analytics hits. Most methods keep no state; the exception is userDefaultPhoto, filled on the
 * first rounded request and reused afterwards. Several helpers cast the given Context to Activity,
 * so they need an Activity. Work for Background travels in an Intent whose "command" extra holds a
 * BackgroundCommand ordinal.
 */
package com.nortaria.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nortaria.android.Constants;
import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.PhotoZoomActivity;
import com.nortaria.android.controller.gps.AddressController;
import com.nortaria.android.fragment.FragmentLoading;
import com.nortaria.android.service.Background;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class CommonUtils {
	/**
	 * Drawable ids for the rounded default avatars, filled once by getUserDefaultProfilePhoto and
	 * shared by all callers.
	 */
	static ArrayList<Integer> userDefaultPhoto = new ArrayList<Integer>();
	public static File getCacheDir() {
		// Creates the directory tree under external storage on first use. A failed mkdirs is not
		// reported, so the returned File may not exist.
		File cache = new File(Environment.getExternalStorageDirectory(), "/Shary/cache/");
		if (!cache.exists())
			cache.mkdirs();
		return cache;
	}

	public static File getAlbumCoverStorage() {
		File storarge = new File(Environment.getExternalStorageDirectory(), "/Shary/albumCover/");
		if (!storarge.exists())
			storarge.mkdirs();
		return storarge;
	}

	/**
	 * An empty url opens nothing. The context is cast to Activity for the transition animation, so
	 * it must be an Activity.
	 */
	public static void showPhotoView(Context context, String url, boolean share) {
		if (!url.equals("")) {
			Intent in = new Intent(context, PhotoZoomActivity.class);
			in.putExtra("url", url);
			in.putExtra("share", share);
			context.startActivity(in);
			((Activity)context).overridePendingTransition(R.anim.activity_incoming, R.anim.activity_outgoing);
		}
	}

	public static void showAlert (Context context, String title, String msg, String button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		       .setMessage(msg).setCancelable(false)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
		       }).show();
	}

	public static void showAlert (Context context, @StringRes int title, @StringRes int msg) {
		// Uses the platform-independent OK string from the app's resources as the only button.
		showAlert(context, context.getString(title), context.getString(msg), context.getString(R.string.button_ok));
	}

	public static void showAlert (Context context, int title, int msg, int button) {
		showAlert(context, context.getString(title), context.getString(msg), context.getString(button));
	}

	public static void showChoiceDialogs(final Context ctx, String title,
			String[] list, int selectedIndex, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnClickListener cancelClickListener, DialogInterface.OnCancelListener cancelListener) {
		// With no cancel handler given, the negative button simply dismisses the dialog.
		if (cancelClickListener == null) {
			cancelClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);

		// set title
		alertDialogBuilder.setTitle(title);

		// set list
		alertDialogBuilder.setSingleChoiceItems(list, selectedIndex, clickListener);

		// Set button text
		alertDialogBuilder.setNegativeButton(ctx.getString(android.R.string.cancel), cancelClickListener);

		// Set cancel listener
		if (cancelListener != null)
			alertDialogBuilder.setOnCancelListener(cancelListener);

		// create alert dialog
		AlertDialog alert = alertDialogBuilder.create();

		// show it
		alert.show();
	}

	public static void showConfirmDialog(final Context context, @StringRes int title,
										 @StringRes int message, final ConfirmDialogResultListener listener) {
		showConfirmDialog(context, context.getString(title), context.getString(message), listener);
	}

	public static void showConfirmDialog(final Context context, String title,
										 String message, final ConfirmDialogResultListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Not cancelable, so back and outside taps are ignored and the listener is called exactly
		// once, true for yes and false for cancel.
		builder.setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onClick(true);
					}
				}).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onClick(false);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public interface ConfirmDialogResultListener {
		void onClick(boolean isPositive);
	}

	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	// Go to specific URL
	public static void goURL(Activity activity, String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "No Browser", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	// round a double
	public static float round(double unrounded, int precision, int roundingMode) {
		// BigDecimal(double) takes the exact binary value, so 2.675 is really 2.67499… and
		// round(2.675, 2, ROUND_HALF_UP) gives 2.67, not 2.68.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.floatValue();
	}

	public static void showLoading(FragmentManager fm, String message, boolean cancelableWithBack) {
		try {
			// The "loading" tag is shared with hideLoading. If a dialog is already shown, only its
			// message changes, so at most one loading fragment exists.
			FragmentLoading existDlg = (FragmentLoading)fm.findFragmentByTag("loading");
			if(existDlg != null) {
				existDlg.setMessage(message);
			} else {
				FragmentLoading fragment = FragmentLoading.newInstance(message, cancelableWithBack);
				// commitAllowingStateLoss lets this run after the activity saved its state, at the
				// cost of the change possibly being lost on restore.
				fm.beginTransaction().add(fragment, "loading").commitAllowingStateLoss();
			}

			// Runs the transaction now, so an immediate follow-up call finds the fragment by tag
			// and does not add a second one.
			fm.executePendingTransactions();
		} catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public static void hideLoading(FragmentManager fm) {
		try {
			FragmentLoading fragment = (FragmentLoading)fm.findFragmentByTag("loading");
			if(fragment != null)
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();

			// Forces the removal to happen now, so a showLoading right after adds a fresh dialog
			// instead of updating the one being removed.
			fm.executePendingTransactions();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	public static int getVersion(Context appContext) {
		// Stays -1 if the package lookup fails.
		int i = -1;
		try {
			PackageInfo pinfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			i = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Pass
		}
		return i;
	}

	public static String getVersionName(Context appContext) {
		String s = "";
		try {
			PackageInfo pinfo = appContext.getPackageManager()
					.getPackageInfo(appContext.getPackageName(), 0);
			s = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Pass
		}
		return s;
	}

	public static final void setFont (Context context, View view, String fontName) {
		Typeface mFont = Typeface.createFromAsset(context.getAssets(), fontName);
		if (view instanceof TextView)
			((TextView) view).setTypeface(mFont);
	}

	public static final void setViewGroupFont (Context context, ViewGroup mContainer, String fontName) {
		// The typeface is loaded from assets once per call, and again for each nested ViewGroup
		// through the recursion.
		Typeface mFont = Typeface.createFromAsset(context.getAssets(), fontName);
		int mCount = mContainer.getChildCount();
		for (int i = 0; i < mCount; i++) {
			View mChild = mContainer.getChildAt(i);
			// Non-text, non-group children are left unchanged.
			if (mChild instanceof TextView || mChild instanceof EditText)
				// Set the font if it is a TextView.
				((TextView) mChild).setTypeface(mFont);
			else if (mChild instanceof ViewGroup)
				// Recursively attempt another ViewGroup.
				setViewGroupFont(context, (ViewGroup) mChild, fontName);
		}
	}

	public static final void sendBackgroundCommand (Context context, Constants.BackgroundCommand command, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		Intent intent = new Intent(context, Background.class);
		// The command travels as an enum ordinal, so Background must decode it with the same enum
		// order. Reordering BackgroundCommand changes which command is run. A caller-supplied
		// bundle is modified in place.
		bundle.putInt("command", command.ordinal());
		intent.putExtras(bundle);
		context.startService(intent);
	}

	public static final void addHttpJobQueue(Context context, String url, Bundle bundle) {
		if (bundle == null)
			bundle = new Bundle();
		// Adds the url and the HTTP_JOB command to the caller's bundle, or to a new one if none
		// was given, then starts Background with it.
		bundle.putString("url", url);
		Intent intent = new Intent(context, Background.class);
		bundle.putInt("command", Constants.BackgroundCommand.HTTP_JOB.ordinal());
		intent.putExtras(bundle);
		context.startService(intent);
	}

	public static String subString (String str, int limit) {
		// Truncates to the first limit characters. limit must not be negative, or substring
		// throws.
		return str.length() > limit ? str.substring(0, limit) : str;
	}

	public static void showToastNetworkError(Context context) {
		Toast.makeText(context, context.getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
	}

	public static String getUserPhotoUrl(Context ctx, long memIdx) {
		// The member index is appended as the mem_idx query parameter to the base photo URL from
		// resources.
		return ctx.getString(R.string.url_member_photo) + "?mem_idx=" + memIdx;
	}

	public static int getUserDefaultProfilePhoto(Context ctx, boolean isRound) {
		// Filled only on a rounded request. A square request on an empty list leaves it empty,
		// which is fine because that branch never reads it.
		if (userDefaultPhoto.size() == 0) {
			if (isRound) {
				for (int i = 1; i <= 5; i++) {
					userDefaultPhoto.add(ctx.getResources().getIdentifier("ic_user_default_rounded_" + i, "drawable", ctx.getPackageName()));
				}
			}
		}

		Random rd = new Random();
		// nextInt(5) gives 0 to 4, picking one of the five ids added as ic_user_default_rounded_1
		// to ic_user_default_rounded_5.
		int no = rd.nextInt(5);

		return isRound ? userDefaultPhoto.get(no) : R.drawable.ic_default_user_square;
	}

	private static double getDistance(double s_lat, double s_lng, double e_lat, double e_lng) {
		Location locationA = new Location("");
		locationA.setLatitude(s_lat);
		locationA.setLongitude(s_lng);

		Location locationB = new Location("");
		locationB.setLatitude(e_lat);
		locationB.setLongitude(e_lng);

		// Location.distanceTo returns meters along the earth's surface, narrowed here from float
		// to double.
		return locationA.distanceTo(locationB);
	}

	private static String getDefaultDistanceUnit() {
		// US locales get "M" for miles; every other country gets "K" for kilometers.
		return Locale.getDefault().getCountry().equals("US") ? "M" : "K";
	}

	private static String getLocalizedDistance(Context ctx, double distance, int decimalPoint) {
		String unit = getDefaultDistanceUnit();
		if (unit.equals("K")) {
			// km
			return CommonUtils.round(0.001 * distance, decimalPoint, BigDecimal.ROUND_HALF_UP) + " km";
		}
		else if (unit.equals("M")) {
			// Meters to kilometers, then to miles at 0.62137 mi per km: 1500 m gives 0.932055,
			// shown as 0.9 mi with decimalPoint 1.
			return CommonUtils.round(0.001 * distance * 0.62137, decimalPoint, BigDecimal.ROUND_HALF_UP) + " mi";
		}
		// Only reached for a unit other than K or M, which getDefaultDistanceUnit never returns.
		return distance + "";
	}

	// Distance from the current location to the given point, in kilometers or miles depending on the locale.
	public static String getDistance(Context ctx, double lat, double lng, int decimalPoint) {
		// Measures from the stored current position held by AddressController to the given point,
		// in meters, before localizing.
		double distance = CommonUtils.getDistance(AddressController.getCurrentLat(ctx), AddressController.getCurrentLng(ctx), lat, lng);
		return getLocalizedDistance(ctx, distance, decimalPoint);
	}

	public static String getDisplayAddr(Context ctx, String country, String state, String city) {
		// A null, empty or literal "null" country shows the platform's unknown-name string.
		if (country == null || country.equals("") || country.equals("null"))
			return ctx.getString(android.R.string.unknownName);
		else if (state != null && !state.equals("") && country.toLowerCase(Locale.getDefault()).equals(AddressController.getCurrentCountry(ctx).toLowerCase(Locale.getDefault()))) {
			if (!state.toLowerCase(Locale.getDefault()).equals(AddressController.getCurrentState(ctx).toLowerCase(Locale.getDefault())))
				return state + ", " + city;
			else
				return city == null || city.equals("") || city.equals("null") ? ctx.getString(android.R.string.unknownName) : city + ", " + state;
		} else {
			return country + " " + state;
		}
	}

	// Start Next activity
	public static void startActivity(Context ctx, Class<?> next) {
		Intent in = new Intent(ctx, next);
		ctx.startActivity(in);

		((Activity)ctx).overridePendingTransition(R.anim.activity_left_in, R.anim.activity_outgoing);
	}

	public static void setLogPageView(Activity ctx, String pagePath) {
		// The cast requires the activity's application to be a SharyApplication. The screen name
		// is set on the tracker before the view hit is sent.
		Tracker t = ((SharyApplication) ctx.getApplication()).getTracker(SharyApplication.TrackerName.APP_TRACKER);
		t.setScreenName(pagePath);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	public static void setLogEvent (Context ctx, String category, String action, String label) {
		Tracker t = SharyApplication.getInstance().getTracker(SharyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	public static boolean isSystemPlaylist(long playListId) {
		// True for exactly the three ids -4, -1 and -5; every other id is a user playlist.
		return (playListId == -4L || playListId == -1L || playListId == -5L);
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null or empty input is rejected before the platform email pattern is applied to the
		// whole string.
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
}
