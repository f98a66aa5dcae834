/*
 * Covers the friend manager's tabs against the Backend replacement. Each test opens Home signed in
 * as Ara through SignedInHome and reaches the manager via open. The friends test seeds a pending
 * request by a direct backend call. The contacts test installs the Contacts provider declared
 * below in place of the phone's contacts. The nearby test seeds Bom's place and a last known
 * network location. Helpers find a tab among the manager's child fragments, send raw backend calls
 * and read RecyclerView rows by title; row and texts are package-visible and reused by
 * FragmentFriendSearchTest.
 */
package com.nortaria.android.fragment.friendmanage;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.SignedInHome;
import com.nortaria.android.testing.Wait;
import com.nortaria.android.utils.NaviUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friend manager's three tabs for a member with a friend request waiting, contacts on the
 * phone and another member close by.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFriendManageTest {

    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;

    /**
     * Each test starts from a reset app and two newly registered members; nobody is signed in on
     * the device yet.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
    }

    @Test
    public void friendsTabListsTheRequestWaitingFromTheBackend() {
        Accounts.signIn(mBomEmail, Accounts.PASSWORD);
        // The call runs after Bom's sign-in, so the request waiting for Ara is Bom's.
        call(R.string.url_friend_request, "friend_idx", mAra);

        HomeActivity home = SignedInHome.open(mAraEmail);
        FragmentFriendManage manage = open(home);
        RecyclerView list = ((FragmentFriendManageList) tab(manage, FragmentFriendManageList.class)).getRecyclerView();
        // The list fills from the backend after the tab is shown, so the row is polled for before
        // its button is read.
        Wait.until("friends listed", () -> texts(list, R.id.txtTitle).contains("Bom"));
        Button accept = (Button) row(list, "Bom").findViewById(R.id.button1);
        // A received request shows the accept label on the row's button.
        assertEquals(home.getString(R.string.button_friend_accept), accept.getText().toString());
    }

    @Test
    public void contactsTabListsMobileNumbersAndInvitesBySms() {
        // The provider is registered under the contacts authority, and the read permission
        // granted, before Home is opened, so the tab queries it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = SignedInHome.open(mAraEmail);
        FragmentFriendManage manage = open(home);
        // Page 2 of the manager's pager is the contacts tab.
        manage.getViewPager().setCurrentItem(2);
        Launcher.settle(home);
        RecyclerView list = ((FragmentFriendManageContactsList) tab(manage, FragmentFriendManageContactsList.class)).getRecyclerView();
        // Three contacts are defined but only two rows appear, because Bo has only a home number.
        Wait.until("contacts listed", () -> texts(list, R.id.txtTitle).size() == 2);
        // only mobile numbers are offered
        assertEquals(Arrays.asList("+15550100", "+15550111"), texts(list, R.id.txtSubtitle));

        Button invite = (Button) row(list, "Cai").findViewById(R.id.button1);
        assertEquals(home.getString(R.string.button_friend_invite), invite.getText().toString());
        // The invite starts a SENDTO intent to Cai's number with the invite text in sms_body,
        // caught as the next started activity.
        invite.performClick();
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+15550111", sms.getDataString());
        assertEquals(home.getString(R.string.msg_invite_body), sms.getStringExtra("sms_body"));
    }

    @Test
    public void nearbyTabAsksForLocationThenListsMembersNearIt() {
        // Bom's device reported a place 2 km away
        Accounts.signIn(mBomEmail, Accounts.PASSWORD);
        // Bom's place is sent as lat/lng text. Ara's location below differs by about 0.0134
        // degrees of latitude (about 1.5 km) and 0.0178 of longitude (about 1.3 km at this
        // latitude), about 2 km in all.
        call(R.string.url_friend_nearby, "lat", 48.8566, "lng", 2.3522);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled and given a last known location stamped with the current
        // time.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.8700);
        here.setLongitude(2.3700);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        HomeActivity home = SignedInHome.open(mAraEmail);
        FragmentFriendManage manage = open(home);
        // Page 1 is the nearby tab.
        manage.getViewPager().setCurrentItem(1);
        Launcher.settle(home);
        FragmentFriendManageNearby nearby = (FragmentFriendManageNearby) tab(manage, FragmentFriendManageNearby.class);
        // location is off by default: the tab offers to turn it on
        Button turnOn = (Button) nearby.getView().findViewById(R.id.button1);
        assertEquals(home.getString(R.string.empty_location_disabled_button), turnOn.getText().toString());
        // Tapping the button must list Bom and leave the app's location setting on, which is
        // checked last.
        turnOn.performClick();
        RecyclerView list = nearby.getRecyclerView();
        Wait.until("nearby listed", () -> texts(list, R.id.txtTitle).contains("Bom"));
        assertTrue(com.nortaria.android.controller.setting.SettingController.getLocationSetting(app));
    }

    /**
     * Shows the manager, lets queued work run, and returns whatever fragment is on top, cast to
     * the manager.
     */
    private static FragmentFriendManage open(HomeActivity home) {
        NaviUtils.showFriendManage(home);
        Launcher.settle(home);
        return (FragmentFriendManage) SignedInHome.top(home);
    }

    /**
     * Returns the first child fragment of the given type. A miss fails the test with the type's
     * simple name instead of returning null.
     */
    private static Fragment tab(FragmentFriendManage manage, Class<?> type) {
        for (Fragment f : manage.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /**
     * Takes params as name, value pairs: "lat", 48.8566 sends lat=48.8566 via String.valueOf. An
     * odd count makes params[i + 1] fall outside the array. The GET is sent, and the call blocks
     * on the Reply until it answers.
     */
    private static void call(int url, Object... params) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> request = new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply);
        for (int i = 0; i < params.length; i += 2) {
            request.addParam((String) params[i], String.valueOf(params[i + 1]));
        }
        request.get();
        reply.await("call");
    }

    /**
     * Scans only the rows currently laid out as children, skips children without a title view, and
     * matches the title exactly; no match fails the test.
     */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.txtTitle);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Collects the text of the given view from each laid-out row in child order, skipping rows
     * that lack it or where it is not VISIBLE. For the contacts tab, the subtitles come out as the
     * two mobile numbers.
     */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            if (text != null && text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The phone's contacts (Robolectric has no contacts provider): Bo with a home number only. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is contact id, name, number and phone type. The type is kept as text and parsed
         * back to an int in query.
         */
        private static final String[][] PHONES = {
                {"1", "Ana", "+15550100", "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE},
                {"2", "Bo", "+15550105", "" + ContactsContract.CommonDataKinds.Phone.TYPE_HOME},
                {"3", "Cai", "+15550111", "" + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE},
        };

        /**
         * Reports the provider as loaded; it has no state to set up.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers two shapes of query. The contacts URI yields just the three ids. Any other URI
         * yields the phone rows whose selection string equals exactly CONTACT_ID + " = " + id, so
         * a query per contact returns that contact's one row. A selection with placeholders in
         * args matches nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                for (String[] p : PHONES) {
                    c.addRow(new Object[]{p[0]});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            for (String[] p : PHONES) {
                if (selection.equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + p[0])) {
                    c.addRow(new Object[]{p[0], p[1], p[2], Integer.parseInt(p[3])});
                }
            }
            return c;
        }

        /**
         * Writes and type lookups do nothing; the provider only serves reads.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
