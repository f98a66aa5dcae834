/*
 * Holds one lazily created ChatController, handed out by a synchronized getInstance so that
 * concurrent first calls still share a single instance; callers register and unregister objects of
 * the nested OnChatListener type through it.
 */
package com.nortaria.android.controller.chat;

public class ChatController {

	private static ChatController mInstance;

	public static synchronized ChatController getInstance() {
		if (mInstance == null) {
			mInstance = new ChatController();
		}
		return mInstance;
	}

	public void addListener(OnChatListener listener) {
	}

	public void removeListener(OnChatListener listener) {
	}

	private void notifyChange() {
	}

	private void init() {
	}



	private void newMessage() {
	}

	/*
	 * Listener
	 */
	public static interface OnChatListener {

	}
}
