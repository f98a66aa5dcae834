/*
 * Opens the friend search from the friend manager's toolbar as Ara and submits keywords through
 * the toolbar's SearchView. It then checks the result list against the Backend replacement: one
 * member found by a case-changed keyword, then none. Row and text lookups are shared with
 * FragmentFriendManageTest.
 */
package com.nortaria.android.fragment.friendmanage;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.Button;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.SignedInHome;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Searching members by a keyword typed into the friend search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentFriendSearchTest {

    private String mAraEmail;
    private String mBomName;

    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mAraEmail = Accounts.newEmail("ara");
        // a name no other test's member carries
        mBomName = "Bomquist" + (System.nanoTime() % 100000);
        // Only Bom's unique name is searched for; Ara registers so there is a member to sign in
        // as.
        Accounts.register("Ara", mAraEmail);
        Accounts.register(mBomName, Accounts.newEmail("bom"));
    }

    @Test
    public void keywordListsMatchingMembersWithARequestButton() {
        HomeActivity home = SignedInHome.open(mAraEmail);
        // the friends tab's search button
        FragmentFriendManage manage = (FragmentFriendManage) open(home);
        // The menu is rebuilt before performIdentifierAction, which must return true for the
        // search fragment to be on top after the settle.
        manage.invalidateOptionsMenu();
        assertTrue(manage.getToolbar().getMenu().performIdentifierAction(R.id.menu_search, 0));
        Launcher.settle(home);
        FragmentFriendSearch search = (FragmentFriendSearch) SignedInHome.top(home);

        // The first 8 characters are exactly "Bomquist" and are lower-cased here, so
        // "Bomquist4821" is searched as "bomquist4821" and the match must ignore case.
        submit(search, mBomName.toLowerCase().substring(0, 8) + mBomName.substring(8));
        RecyclerView list = search.getRecyclerView();
        Wait.until("found", () -> FragmentFriendManageTest.texts(list, R.id.txtTitle).equals(Collections.singletonList(mBomName)));
        Button request = (Button) FragmentFriendManageTest.row(list, mBomName).findViewById(R.id.button1);
        assertEquals(home.getString(R.string.button_friend_request), request.getText().toString());

        // a keyword nobody matches leaves the empty view in place of the list
        submit(search, "nobody-" + System.nanoTime());
        // An empty result means no adapter items and the list no longer shown.
        Wait.until("emptied", () -> list.getAdapter().getItemCount() == 0 && !list.isShown());
    }

    /**
     * Returns the top fragment untyped; the caller casts it.
     */
    private static Object open(HomeActivity home) {
        com.nortaria.android.utils.NaviUtils.showFriendManage(home);
        Launcher.settle(home);
        return SignedInHome.top(home);
    }

    /** Types the keyword into the toolbar's search field and submits it. */
    private static void submit(FragmentFriendSearch search, String keyword) {
        // setQuery with submit set to true stands for typing the keyword and pressing search.
        SearchView field = (SearchView) search.getToolbar().getMenu().findItem(R.id.menu_search_view).getActionView();
        field.setQuery(keyword, true);
        Launcher.settle(search.getActivity());
    }
}
