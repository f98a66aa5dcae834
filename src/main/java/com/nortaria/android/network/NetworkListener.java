package com.nortaria.android.network;

import org.json.JSONObject;

/**
 * Callback for Network Connections
 *
 */
public interface NetworkListener {
	void onSuccess(JSONObject json);
	/**
	 * Called on any failure; no error detail is passed.
	 */
	void onFailed();
}
