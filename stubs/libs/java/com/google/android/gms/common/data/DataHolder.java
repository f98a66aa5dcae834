// Stand-in for Google Play services (play-services-base, common.data.DataHolder): not served. The
// app's callers (the older music/adapter lists) only declare a DataHolder[] field and set it to
// null; they construct none and call no member, so the stand-in has none.
package com.google.android.gms.common.data;

public final class DataHolder {

    private DataHolder() {
    }
}
