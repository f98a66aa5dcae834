/*
 * Asks the contact-matching question once. checkFirstTime returns early while signed out, when
 * SettingController already has an answer for the current member, or when there is no live
 * Activity. Otherwise it shows a dialog whose two buttons store true or false.
 */
package com.nortaria.android.background;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.setting.SettingController;

/**
 * Decides the "Find friends from contacts" setting once for each signed-in member: the first check
 * after a member signs in asks whether the device contacts may be matched with members, and keeps
 * the answer in SettingController. Later checks by the same member ask nothing.
 */
public class ContactsWatcher {

	/**
	 * Used only through the static method; no instances are made.
	 */
	private ContactsWatcher() {
	}

	/**
	 * context must be an Activity, because the question is a dialog; with any other context, or
	 * while signed out, nothing happens.
	 */
	public static void checkFirstTime(final Context context) {
		if (!User.isLogin()) {
			return;
		}
		// isSetContactsUploadSetting also records the member it was asked for, so it answers false
		// only on the first check after a sign-in, or while no answer was ever kept.
		if (SettingController.isSetContactsUploadSetting(context)) {
			return;
		}
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}
		// Closing the dialog with back or a tap outside calls neither handler, so this method then
		// stores no answer.
		new AlertDialog.Builder(context)
				.setTitle(R.string.setting_title_contacts)
				.setMessage(R.string.setting_summary_contacts)
				.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// context is the Activity here; it is final so the click handlers can
						// capture it.
						SettingController.setContactsUploadSetting(context, true);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingController.setContactsUploadSetting(context, false);
					}
				})
				.show();
	}
}
