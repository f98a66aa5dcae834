/*
 * Drives the friend button on member profiles between two members registered on the backend
 * replacement, switching who is signed in between steps. Each step signs a member in, opens the
 * other member's UserViewActivity, clicks the button and waits for its label to change. The local
 * friend list is then checked through Database. Because the same process plays both members, every
 * switch re-signs the backend session and the device user through signInAs before a profile is
 * opened.
 */
package com.nortaria.android.helper;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.UserViewActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.controller.task.Database;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Services;
import com.nortaria.android.testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Two members on the backend replacement working the friend button of each other's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendButtonHelperTest {

    /**
     * E-mail addresses made unique per run by Accounts.newEmail, so repeated runs against the
     * shared backend never collide.
     */
    private String mAraEmail;
    private String mBomEmail;
    /**
     * Member indexes the backend returned at sign-up; profiles are opened and friend rows looked
     * up by these.
     */
    private long mAra;
    private long mBom;
    /**
     * Handle on the app's services, used to deliver pending service commands and to poll until the
     * local store catches up.
     */
    private Services mServices;

    /**
     * Resets static app state before starting the backend, so no cached user, cookie or store from
     * an earlier test leaks into the two new sign-ups.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
        mServices = new Services();
        mAraEmail = Accounts.newEmail("ara");
        mBomEmail = Accounts.newEmail("bom");
        mAra = Accounts.register("Ara", mAraEmail).getMemIdx();
        mBom = Accounts.register("Bom", mBomEmail).getMemIdx();
    }

    /**
     * Covers the full cycle: request, accept from the other side, both sides showing friendship,
     * then unfriend.
     */
    @Test
    public void requestAcceptedMakesFriendsOnBothSidesAndUnfriendRemovesThem() {
        signInAs(mAraEmail, mAra);
        UserViewActivity bomProfile = profile(mBom);
        Button button = friendButton(bomProfile);
        assertEquals(text(R.string.button_friend_request), button.getText().toString());
        // The request is sent asynchronously, so the label is polled instead of asserted straight
        // after the click.
        button.performClick();
        Wait.until("request sent", () -> text(R.string.button_friend_sent).equals(button.getText().toString()));
        assertTrue(button.isSelected());
        bomProfile.finish();

        signInAs(mBomEmail, mBom);
        UserViewActivity araProfile = profile(mAra);
        Button accept = friendButton(araProfile);
        assertEquals(text(R.string.button_friend_accept), accept.getText().toString());
        accept.performClick();
        // Accepting shows a choice dialog; item 0 is the option that leads to the unfriend label
        // awaited below.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        Wait.until("accepted", () -> text(R.string.button_friend_unfriend).equals(accept.getText().toString()));
        // the accepted friend is synced into Bom's local friend list
        mServices.until("Ara synced", () -> friendName(mAra).equals("Ara"));

        // Ara sees the friendship on Bom's profile
        signInAs(mAraEmail, mAra);
        // A fresh activity is built so the profile reloads from the backend rather than reusing
        // the earlier instance's state.
        UserViewActivity bomAgain = profile(mBom);
        assertEquals(text(R.string.button_friend_unfriend), friendButton(bomAgain).getText().toString());
        // After one accepted request, the friend count on Bom's profile reads exactly "1".
        assertEquals("1", ((TextView) bomAgain.findViewById(R.id.txtFriends)).getText().toString());

        // Bom unfriends: the button offers a request again and Ara leaves Bom's local list
        signInAs(mBomEmail, mBom);
        // The profile is rebuilt as Bom after the sign-in switch so the button reflects Bom's view
        // of the friendship.
        Button again = friendButton(profile(mAra));
        again.performClick();
        Wait.until("unfriended", () -> text(R.string.button_friend_request).equals(again.getText().toString()));
        // An empty string from friendName means no local friend row, so this waits until the sync
        // removes Ara.
        mServices.until("Ara removed", () -> friendName(mAra).isEmpty());
    }

    /**
     * Tests both ways a request ends without friendship: the sender cancelling it and the receiver
     * declining it.
     */
    @Test
    public void declinedOrCancelledRequestLeavesNoFriendship() {
        signInAs(mAraEmail, mAra);
        Button request = friendButton(profile(mBom));
        request.performClick();
        Wait.until("request sent", () -> text(R.string.button_friend_sent).equals(request.getText().toString()));
        // a second click takes the request back
        request.performClick();
        Wait.until("cancelled", () -> text(R.string.button_friend_request).equals(request.getText().toString()));
        // After cancelling, the button is no longer in the selected state that marked the sent
        // request.
        assertFalse(request.isSelected());

        // The receiver also sees no pending request after the cancel, so the button offers a new
        // request instead of accept.
        signInAs(mBomEmail, mBom);
        assertEquals(text(R.string.button_friend_request), friendButton(profile(mAra)).getText().toString());

        signInAs(mAraEmail, mAra);
        Button again = friendButton(profile(mBom));
        again.performClick();
        Wait.until("request sent", () -> text(R.string.button_friend_sent).equals(again.getText().toString()));

        signInAs(mBomEmail, mBom);
        Button decline = friendButton(profile(mAra));
        decline.performClick();
        // Item 1 of the same choice dialog declines; the label then falls back to the request
        // text.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Wait.until("declined", () -> text(R.string.button_friend_request).equals(decline.getText().toString()));
        // Pending service work is delivered and the looper idled so any friend sync would have run
        // before asserting that no row exists.
        mServices.deliver();
        Wait.idleFor(300);
        assertEquals("", friendName(mAra));

        signInAs(mAraEmail, mAra);
        assertEquals(text(R.string.button_friend_request), friendButton(profile(mBom)).getText().toString());
    }

    /**
     * On one's own profile, the wrapper holding the friend button is gone and the cover edit
     * button shows instead.
     */
    @Test
    public void ownProfileHidesTheFriendButton() {
        signInAs(mAraEmail, mAra);
        UserViewActivity own = profile(mAra);
        assertEquals(android.view.View.GONE, own.findViewById(R.id.buttonsWrapper).getVisibility());
        assertEquals(android.view.View.VISIBLE, own.findViewById(R.id.btnEditCover).getVisibility());
    }

    /**
     * Builds the profile through the same "mem_idx" extra the app passes, runs it through its
     * lifecycle, and waits until the name has loaded, which marks the backend reply as applied.
     */
    private UserViewActivity profile(long memIdx) {
        Intent intent = new Intent(SharyApplication.getContext(), UserViewActivity.class).putExtra("mem_idx", memIdx);
        UserViewActivity activity = Robolectric.buildActivity(UserViewActivity.class, intent).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.txtName);
        Wait.until("profile " + memIdx, () -> name.getText().length() > 0);
        return activity;
    }

    /**
     * The button is looked up fresh from each activity, because every profile() call builds a new
     * one.
     */
    private static Button friendButton(UserViewActivity activity) {
        return (Button) activity.findViewById(R.id.btnFriend);
    }

    /**
     * Opens and closes the database around each lookup; "" stands for no friend row, and otherwise
     * the stored name is returned.
     */
    private static String friendName(long memIdx) {
        Database db = Database.getInstance(SharyApplication.getContext());
        db.open();
        try {
            return db.checkFriendExists(memIdx) ? db.getFriendName(memIdx) : "";
        } finally {
            db.close();
        }
    }

    private static String text(int res) {
        return SharyApplication.getContext().getString(res);
    }

    /** The member signs in (DialogLogin's request) and the device takes it as its user. */
    private void signInAs(String email, long memIdx) {
        // The backend answers 100 to a successful sign-in, and the session cookie it sets is what
        // the later friend requests ride on.
        assertEquals(100, Accounts.signIn(email, Accounts.PASSWORD).optInt("result"));
        // Makes the device's signed-in member match the backend session, with the same "E" type
        // the e-mail sign-up and sign-in use.
        User.setLogin(memIdx, "E");
        // Delivers the service commands the login change queued, so syncs for the new user start
        // before the profile is opened.
        mServices.deliver();
    }
}
