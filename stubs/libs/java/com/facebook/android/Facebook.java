// Stand-in for the Facebook SDK 3 legacy client (com.facebook.android.Facebook), which the served
// SDK 4 dropped. The app only declares a field of this type, so it has no members.
package com.facebook.android;

public class Facebook {
}
