/*
 * Robolectric tests of the ways the app is entered, each starting from reset app state, a running
 * backend and a bound playback service. signIn registers a member and signs it in through the
 * launcher, then drains the queue of started activities so later checks see only what each test
 * triggers. follow resolves a browsable VIEW intent through the package manager, requires that
 * ShareSchemeActivity handles it, builds that activity and returns the intent it starts next. The
 * permission tests call onRequestPermissionsResult by hand and grant permissions on the
 * application shadow, so the recorded grant state matches the results passed in.
 */
package com.nortaria.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.friendmanage.FragmentFriendManage;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.SignedInHome;
import com.nortaria.android.utils.NaviUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways into the app: the launcher's splash for a member who signed in before, Home asking for
 * the storage permission first, and the links the app opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application whose shadow receives permission grants and whose started-activity queue
     * signIn drains.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        mApp = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(mApp);
        // Unlike the other test classes, this one also binds the playback service, after the
        // sample songs are added.
        HostMedia.bindPlaybackService(mApp);
    }

    @Test
    public void aSignedInMemberGoesFromTheSplashToHome() {
        // The reset that follows must leave this sign-in stored, since the splash is then expected
        // to go straight to Home.
        signIn("Ruth");
        FreshApp.reset();   // the app is started again later

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // idle runs the tasks already due on the main looper without moving the clock, so at time
        // zero there is no sign-in dialog, the sign-in buttons are gone and nothing has started
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Launcher.dialog(splash, "signin"));
        assertEquals(View.GONE, splash.findViewById(R.id.layoutSignInButtons).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the clock on 3 seconds runs the delayed step: Home is started and the splash
        // finishes. At zero elapsed time the same check found nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutStoragePermissionHomeAsksForItFirst() {
        // A fresh Robolectric app holds neither storage permission, so Home finishes during setup
        // and starts PermissionCheckActivity with both permissions as a String array under
        // PARAM_NAME.
        HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(refused.isFinishing());
        Intent check = shadowOf(refused).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), check.getComponent().getClassName());
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, check.getStringArrayExtra(PermissionCheckActivity.PARAM_NAME));

        PermissionCheckActivity screen = Robolectric.buildActivity(PermissionCheckActivity.class, check).setup().get();
        // The shadow recorded the requestPermissions call made during setup, and its requestCode
        // is fed back in both results below.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(storage, request.requestedPermissions);
        // denied: the screen stays and offers the app's system settings
        screen.onRequestPermissionsResult(request.requestCode, storage, results(PackageManager.PERMISSION_DENIED));
        // With both results denied, the screen stays open instead of finishing.
        assertFalse(screen.isFinishing());
        // The settings button opens the app's system details page, addressed as "package:"
        // followed by the package name.
        screen.findViewById(R.id.viewPermission).findViewById(R.id.button1).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nortaria.android", settings.getDataString());

        // allowed: back to Home, which now opens
        shadowOf(mApp).grantPermissions(storage);
        // The grants are applied to the shadow before the callback, so any check of the real grant
        // state agrees with the granted results passed here.
        screen.onRequestPermissionsResult(request.requestCode, storage, results(PackageManager.PERMISSION_GRANTED));
        assertTrue(screen.isFinishing());
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Built from the intent the screen started. Both permissions are now held, so Home stays
        // open and shows its drawer.
        HomeActivity opened = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertFalse(opened.isFinishing());
        assertNotNull(opened.findViewById(R.id.drawer_layout));
    }

    @Test
    public void readAccessAloneKeepsThePermissionScreenOpen() {
        Intent check = new Intent(mApp, PermissionCheckActivity.class).putExtra(PermissionCheckActivity.PARAM_NAME,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // The controller is kept instead of the activity so the lifecycle can be driven again
        // below.
        ActivityController<PermissionCheckActivity> screen = Robolectric.buildActivity(PermissionCheckActivity.class, check).setup();
        // back from the app's system settings with only reading allowed
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Pausing, stopping, restarting and resuming mimic a return from the settings page. With 1
        // of the 2 storage permissions granted, the screen must stay open.
        screen.pause().stop().restart().start().resume();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void linksOpenTheirScreensForAMember() {
        // The new member's idx is reused as the path segment of the user link below.
        long member = signIn("Noa");

        Intent friends = follow("https://www.musicapp.example/notification/manage/friend");
        assertEquals(HomeActivity.class.getName(), friends.getComponent().getClassName());
        // The mode travels as the ordinal of HomeInitMode.FRIEND_MANAGE under "MODE". The -1
        // default makes a missing extra fail the comparison.
        assertEquals(NaviUtils.HomeInitMode.FRIEND_MANAGE.ordinal(), friends.getIntExtra("MODE", -1));
        // Both storage permissions are granted first, so Home opens instead of finishing for the
        // permission screen.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, friends).setup().get();
        Launcher.settle(home);
        assertTrue(SignedInHome.top(home) instanceof FragmentFriendManage);

        // An http link resolves like the https ones, and the last path segment comes through
        // unchanged as the String extra feed_id.
        Intent story = follow("http://www.musicapp.example/notification/newsfeed/F0042");
        assertEquals(NewsFeedViewActivity.class.getName(), story.getComponent().getClassName());
        assertEquals("F0042", story.getStringExtra("feed_id"));

        // The member number is carried as a long extra mem_idx, not as text.
        Intent user = follow("https://www.musicapp.example/notification/user/" + member);
        assertEquals(UserViewActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(member, user.getLongExtra("mem_idx", -1));
    }

    @Test
    public void aLinkOpensTheSplashWhenSignedOut() {
        // No member is signed in after setUp's reset, so the same kind of link leads to the splash
        // instead.
        Intent next = follow("https://www.musicapp.example/notification/user/7");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Opens the link as a browser hands it on: the activity the manifest names for it, then what that starts. */
    private Intent follow(String link) {
        // CATEGORY_BROWSABLE is added as a browser would add it, so only activities whose filters
        // declare that category can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity returns null when no manifest filter matches, and the assertion names
        // the link in that case.
        ResolveInfo handler = mApp.getPackageManager().resolveActivity(view, 0);
        assertNotNull("nothing opens " + link, handler);
        assertEquals(ShareSchemeActivity.class.getName(), handler.activityInfo.name);
        // Setting the class name makes the intent explicit, matching what the system delivers to
        // the resolved activity.
        view.setClassName(mApp, handler.activityInfo.name);
        Activity scheme = Robolectric.buildActivity(ShareSchemeActivity.class, view).setup().get();
        // getNextStartedActivity removes and returns the first intent started, or null when the
        // activity started nothing.
        Intent next = shadowOf(scheme).getNextStartedActivity();
        assertNotNull(link + " opened nothing", next);
        return next;
    }

    /** Signs a new member in from the launcher and returns its number. */
    private long signIn(String name) {
        // A new address per call lets several tests register members without clashing.
        String email = Accounts.newEmail(name);
        long idx = Accounts.register(name, email).getMemIdx();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // Cookies left by registration have just been removed, so the launcher starts without a
        // session and the sign-in below has to create one.
        FragmentActivity launcher = Launcher.launch(mApp);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes one started intent, so the empty loop drains the application's queue
        // until it returns null.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // Home, which these tests don't follow
        }
        // Fails here if the launcher flow did not leave User logged in.
        assertTrue(User.isLogin());
        return idx;
    }

    private static int[] results(int result) {
        // Always two entries, one for each storage permission requested. For example,
        // results(PERMISSION_DENIED) gives {DENIED, DENIED}.
        int[] r = new int[2];
        Arrays.fill(r, result);
        return r;
    }
}
