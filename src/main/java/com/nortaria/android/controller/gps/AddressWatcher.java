/*
 * Connects AddressController to the server. update() registers this watcher as the listener and
 * asks for a lookup that is not forced. Only the onSuccess callback does any work: it reads the
 * stored place back from AddressController and sends it.
 */
package com.nortaria.android.controller.gps;

import android.content.Context;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONObject;

/**
 * Keeps the signed-in member's place on the server up to date. update() has AddressController look
 * the device's location up again (when the location setting is on and the stored place is not
 * fresh); each place it finds is sent to the url given at construction as lat, lng, city, state,
 * country and country_code. Nothing is sent while signed out, and a failed send is not retried.
 */
public class AddressWatcher implements AddressController.OnAddressUpdateListener {

	private final Context mContext;
	private final String mUrl;

	public AddressWatcher(Context context, String url) {
		// Only the application context is kept, so a watcher held by an activity does not keep a
		// second reference to it.
		mContext = context.getApplicationContext();
		mUrl = url;
	}

	/**
	 * AddressController holds its listener weakly, so the caller keeps this watcher for as long as
	 * it wants the answer.
	 */
	public void update() {
		// With force false the controller may return without any callback, and then nothing is
		// sent.
		AddressController.getInstance().setListener(this).update(false);
	}

	@Override
	public void onSearching() {
	}

	@Override
	public void onNoPermission() {
	}

	@Override
	public void onSuccess() {
		// Checked at send time, so a member who signs out while the lookup runs sends nothing.
		if (!User.isLogin()) {
			return;
		}
		// Both response callbacks are empty, so the server's answer and any failure are ignored.
		new HttpRequest<JSONObject>(mUrl, JSONObject.class, new HttpRequest.RequestListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject root) {
			}

			@Override
			public void onFailed() {
			}
		})
				.addParam("lat", AddressController.getCurrentLat(mContext))
				.addParam("lng", AddressController.getCurrentLng(mContext))
				.addParam("city", AddressController.getCurrentCity(mContext))
				.addParam("state", AddressController.getCurrentState(mContext))
				.addParam("country", AddressController.getCurrentCountry(mContext))
				.addParam("country_code", AddressController.getCurrentCountryCode(mContext))
				.get();
	}

	@Override
	public void onFailed() {
	}
}
