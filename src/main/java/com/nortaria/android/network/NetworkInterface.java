/*
 * Common contract for request objects: each is started by send, which receives the NetworkListener
 * to be told the outcome.
 */
package com.nortaria.android.network;

public interface NetworkInterface {
	void send(NetworkListener listener);
}
