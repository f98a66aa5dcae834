/*
 * Tests following and friend lists on UserViewActivity profiles. setUp registers Ara and Bom, and
 * signInAs signs in on the backend and sets User so the app acts as that member. profile opens a
 * member's profile and waits until the name shows. list taps a count group, waits for the list
 * dialog by tag and reads mem_name from the JSON items of the first AdapterView it finds.
 * Friendships are made with direct friend calls, signing in as each member in turn.
 */
package com.nortaria.android.helper;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.UserViewActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Following another member from their profile, and the follower, following and friends lists the
 * profile opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowButtonHelperTest {

    /**
     * Emails and mem_idx values of the two members, registered afresh in setUp for every test.
     */
    private String mAraEmail;
    private String mBomEmail;
    private long mAra;
    private long mBom;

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
    public void followFromTheProfileCountsAndListsTheFollower() {
        signInAs(mAraEmail, mAra);
        UserViewActivity bom = profile(mBom);
        Button follow = (Button) bom.findViewById(R.id.btnFollow);
        TextView followers = (TextView) bom.findViewById(R.id.txtFollower);
        // Bom starts with no followers; the click sends the follow, and the count changes to 1
        // when the reply arrives.
        assertEquals("0", followers.getText().toString());
        follow.performClick();
        Wait.until("followed", () -> "1".equals(followers.getText().toString()));
        // The followed state shows the unfollow label and a selected button.
        assertEquals(text(R.string.button_unfollow), follow.getText().toString());
        assertTrue(follow.isSelected());

        // reopened, Bom's profile lists Ara among the followers; Ara's lists Bom as followed
        UserViewActivity again = profile(mBom);
        // A new activity is opened so the lists come from the backend rather than from the first
        // screen's state.
        assertEquals(Collections.singletonList("Ara"), list(again, R.id.viewGroupFollower, "FOLLOWER_LIST"));
        assertEquals(Collections.singletonList("Bom"), list(profile(mAra), R.id.viewGroupFollowing, "FOLLOWING_LIST"));

        // Unfollowing from the reopened profile brings back the count, the label and the
        // unselected state.
        Button unfollow = (Button) again.findViewById(R.id.btnFollow);
        unfollow.performClick();
        TextView count = (TextView) again.findViewById(R.id.txtFollower);
        Wait.until("unfollowed", () -> "0".equals(count.getText().toString()));
        assertEquals(text(R.string.button_follow), unfollow.getText().toString());
        assertFalse(unfollow.isSelected());
    }

    @Test
    public void friendsListOfAProfileNamesTheFriends() {
        signInAs(mAraEmail, mAra);
        // Ara sends the request; then Bom signs in and accepts it. friendCall adds approve Y to
        // both calls.
        friendCall(R.string.url_friend_request, mBom);
        signInAs(mBomEmail, mBom);
        friendCall(R.string.url_friend_accept, mAra);

        UserViewActivity ara = profile(mAra);
        // The friends count reads 1 once the accepted friendship is stored.
        assertEquals("1", ((TextView) ara.findViewById(R.id.txtFriends)).getText().toString());
        assertEquals(Collections.singletonList("Bom"), list(ara, R.id.viewGroupFriends, "FRIENDS_LIST"));
        // no followers: the group opens nothing
        ara.findViewById(R.id.viewGroupFollower).performClick();
        // The idle gives any dialog time to appear before the test checks that none did.
        Wait.idleFor(200);
        assertEquals(null, ara.getSupportFragmentManager().findFragmentByTag("FOLLOWER_LIST"));
    }

    /** Taps the count group and reads the names the list dialog shows. */
    private static List<String> list(UserViewActivity profile, int group, String tag) {
        profile.findViewById(group).performClick();
        Wait.until(tag, () -> profile.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment dialog = profile.getSupportFragmentManager().findFragmentByTag(tag);
        List<String> names = new ArrayList<>();
        // Polls until the list is not empty; names is rebuilt on every try, so items from an
        // earlier partial load are not counted twice.
        Wait.until(tag + " loaded", () -> {
            names.clear();
            AdapterView<?> grid = grid(dialog.getView());
            // The loop allows for the dialog's view, its grid or its adapter not being there yet,
            // and skips items that are not JSONObjects.
            for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                Object item = grid.getAdapter().getItem(i);
                if (item instanceof JSONObject) {
                    names.add(((JSONObject) item).getString("mem_name"));
                }
            }
            return !names.isEmpty();
        });
        return names;
    }

    /**
     * Depth-first search of the view tree that returns the first AdapterView, or null if there is
     * none or v is null.
     */
    private static AdapterView<?> grid(View v) {
        if (v instanceof AdapterView) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = grid(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static UserViewActivity profile(long memIdx) {
        // The mem_idx extra selects whose profile opens.
        Intent intent = new Intent(SharyApplication.getContext(), UserViewActivity.class).putExtra("mem_idx", memIdx);
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.txtName);
        // A filled name marks the profile's data as loaded.
        Wait.until("profile " + memIdx, () -> name.getText().length() > 0);
        return activity;
    }

    /** A friend call as FriendButtonHelper sends it. */
    private static void friendCall(int url, long friend) {
        Reply<JSONObject> reply = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(url), JSONObject.class, reply)
                .addParam("friend_idx", friend).addParam("approve", "Y").get();
        // The reply's success flag must be true; a missing flag reads as false.
        assertTrue(reply.await("friend call").optBoolean("success"));
    }

    private static String text(int res) {
        return SharyApplication.getContext().getString(res);
    }

    private static void signInAs(String email, long memIdx) {
        // Signs in on the backend for the session cookie, then sets the app's User to the same
        // member so its screens act as that member.
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        User.setLogin(memIdx, "E");
    }
}
