/*
 * Drives HomeActivity under Robolectric as a signed-in member. setUp calls FreshApp.reset, starts
 * Backend, installs the host's sample songs and playback service binding, registers a fresh
 * account, clears cookies, and signs in through the launcher, so every test begins on Home with
 * the drawer closed. One test checks the tab titles against the tabs_home array and the three
 * songs listed; the other walks every left-menu entry and asserts the fragment, dialog or outgoing
 * intent it produces. Every click is followed by Launcher.settle before anything is asserted.
 */
package com.nortaria.android.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.fragment.FragmentNotifications;
import com.nortaria.android.fragment.FragmentSleepTimer;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.equalizer.FragmentEqualizerTab;
import com.nortaria.android.fragment.friendmanage.FragmentFriendManage;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.fragment.home.FragmentHomeLibrary;
import com.nortaria.android.fragment.library.FragmentLibraryAllSongs;
import com.nortaria.android.fragment.library.FragmentLibrarySongSelector;
import com.nortaria.android.fragment.metatag.FragmentFixTagSelectSongs;
import com.nortaria.android.fragment.ringtone.FragmentRingtoneList;
import com.nortaria.android.fragment.setting.FragmentSettingToolbar;
import com.nortaria.android.fragment.signin.DialogRegister;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home as a member reaches it from the launcher, signed in against the backend replacement, with
 * the host's media store holding three songs.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private HomeActivity mHome;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(app);
        HostMedia.bindPlaybackService(app);
        String email = Accounts.newEmail("lea");
        Accounts.register("Lea", email);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();

        FragmentActivity launcher = Launcher.launch(app);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        mHome = Launcher.followToHome(launcher);
        Launcher.settle(mHome);
        // on a first start Home opens the menu by itself
        if (drawer().isDrawerOpen(GravityCompat.START)) {
            mHome.onBackPressed();
            Launcher.settle(mHome);
        }
    }

    @Test
    public void signedInFromTheLauncherHomeListsTheMediaStoreSongsInItsSongsTab() {
        assertEquals("Lea", User.getUserName());
        TabLayout tabs = (TabLayout) mHome.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // Titles are compared in order, so reordering the resource array changes what the test
        // expects.
        assertEquals(Arrays.asList(mHome.getResources().getStringArray(R.array.tabs_home)), titles);

        ((ViewGroup) tabs.getChildAt(0)).getChildAt(titles.indexOf("Songs")).performClick();
        Launcher.settle(mHome);
        RecyclerView list = songsTab().getRecyclerView();
        // The list fills after the tab opens, so the test polls until three titles show before
        // comparing.
        Wait.until("songs listed", () -> texts(list, R.id.txtTitle).size() == 3);
        // texts reads only attached rows, so these checks rely on all three songs fitting on
        // screen; subtitles are matched to titles by position.
        assertEquals(Arrays.asList("First Light", "Northern Bells", "Salt Road"), texts(list, R.id.txtTitle));
        assertEquals(Arrays.asList("Ada Harbor", "The Quiet Rooms", "Ada Harbor"), texts(list, R.id.txtSubtitle));
    }

    @Test
    public void drawerItemsOpenTheScreensTheyName() {
        assertOpens("Notifications", FragmentNotifications.class);
        // Library is the screen Home already shows, so it is checked without the back step that
        // assertOpens takes.
        chooseInMenu("Library");
        assertTrue(top() instanceof FragmentHomeLibrary);
        assertOpens("Equalizer", FragmentEqualizerTab.class);
        assertOpens("Sleep timer", FragmentSleepTimer.class);
        assertOpens("Ringtone maker", FragmentRingtoneList.class);
        assertOpens("Tag editor", FragmentLibrarySongSelector.class);
        assertOpens("Tag converter", FragmentFixTagSelectSongs.class);
        assertOpens("Friends", FragmentFriendManage.class);
        assertOpens("Settings", FragmentSettingToolbar.class);

        // The row showing the signed-in user's name is the profile row, which opens the register
        // dialog here; the dialog is dismissed so the next menu tap reaches the drawer.
        chooseInMenu("Lea");
        assertTrue(Launcher.dialog(mHome, "register") instanceof DialogRegister);
        ((DialogRegister) Launcher.dialog(mHome, "register")).dismiss();

        chooseInMenu("Invite friends");
        // Invite friends and Contact us both wrap their intent in a chooser; chosen unwraps the
        // inner one.
        assertEquals(Intent.ACTION_SEND, chosen().getAction());
        chooseInMenu("Contact us");
        assertEquals("mailto:support@mail.example", chosen().getDataString());

        chooseInMenu("Rate us");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        // The dialog's positive button starts an activity whose data is the market details URI of
        // the app package.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle(mHome);
        assertEquals("market://details?id=com.nortaria.android",
                shadowOf(mHome).getNextStartedActivity().getDataString());
    }

    /** Chooses the menu item, checks that the screen it names is shown, and goes back. */
    private void assertOpens(String item, Class<? extends FragmentBase> screen) {
        chooseInMenu(item);
        // The failure message names the fragment found on top; isVisible rejects one that is added
        // but hidden.
        assertTrue(item + " opened " + top(), screen.isInstance(top()) && top().isVisible());
        mHome.onBackPressed();
        Launcher.settle(mHome);
        // Back must return to Library, so every call leaves the same starting point for the next.
        assertTrue(top() instanceof FragmentHomeLibrary);
    }

    /** Opens the menu with the toolbar button and taps the row showing the label. */
    private void chooseInMenu(String label) {
        mHome.findViewById(R.id.ic_drawer).performClick();
        Launcher.settle(mHome);
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
        RecyclerView menu = ((FragmentLeftMenu) mHome.getSupportFragmentManager().findFragmentById(R.id.left_drawer)).getRecyclerView();
        String[] labels = mHome.getResources().getStringArray(R.array.left_menu);
        // The profile row is not in the left_menu array, so its position comes from
        // POS_MY_PROFILE; other rows use their index in that array.
        int row = label.equals(User.getUserName()) ? FragmentLeftMenu.POS_MY_PROFILE : Arrays.asList(labels).indexOf(label);
        // Scrolling first gives the row a bound view holder, since
        // findViewHolderForAdapterPosition returns null for rows not laid out.
        menu.scrollToPosition(row);
        Launcher.settle(mHome);
        View rowView = menu.findViewHolderForAdapterPosition(row).itemView;
        // Confirms that the array position and the adapter row agree before the tap.
        assertEquals(label, ((TextView) rowView.findViewById(R.id.row_title)).getText().toString());
        rowView.performClick();
        Launcher.settle(mHome);
        assertFalse(label + " left the menu open", drawer().isDrawerOpen(GravityCompat.START));
    }

    /** The intent the user is offered a choice of apps for. */
    private Intent chosen() {
        // getNextStartedActivity consumes the started intent, so each call checks one new start.
        Intent chooser = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) mHome.findViewById(R.id.drawer_layout);
    }

    private FragmentBase top() {
        return ((FragmentHomeContent) mHome.getSupportFragmentManager().findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
    }

    private FragmentLibraryAllSongs songsTab() {
        // The Songs tab lives in the child fragment manager of the Library screen on top.
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentLibraryAllSongs) {
                return (FragmentLibraryAllSongs) f;
            }
        }
        // Throwing AssertionError makes a missing tab fail the test instead of returning null.
        throw new AssertionError("no Songs tab");
    }

    private static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(id);
            // Children without a view of that id are skipped, so the list holds only rows that
            // have one.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }
}
