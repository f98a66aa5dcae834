package com.nortaria.android.fragment.signin;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.FragmentLeftMenu;
import com.nortaria.android.host.HostMedia;
import com.nortaria.android.lib.http.HttpRequest;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.Drawer;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Wait;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The profile a member edits from the menu's profile row: the backend replacement keeps the
 * change and the menu shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    private HomeActivity mHome;
    private long mMember;

    @Before
    public void setUp() throws Exception {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(app);
        HostMedia.bindPlaybackService(app);
        String email = Accounts.newEmail("wen");
        mMember = Accounts.register("Wen", email).getMemIdx();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        FragmentActivity launcher = Launcher.launch(app);
        Launcher.signIn(launcher, email, Accounts.PASSWORD);
        mHome = Launcher.followToHome(launcher);
        Launcher.settle(mHome);
    }

    @Test
    public void aNewNameIsKeptByTheBackendAndShownInTheMenu() throws Exception {
        View form = openProfile();
        ((EditText) form.findViewById(R.id.txtName)).setText("Wen Li");
        form.findViewById(R.id.btnRegister).performClick();
        Wait.until("saved", () -> Launcher.dialog(mHome, "register") == null);

        assertEquals("Wen Li", User.getUserName());
        assertEquals("Wen Li", Drawer.profileLabel(mHome));
        Reply<JSONObject> info = new Reply<>();
        new HttpRequest<JSONObject>(Accounts.url(R.string.url_user_info), JSONObject.class, info)
                .addParam("mem_idx", String.valueOf(mMember)).get();
        assertEquals("Wen Li", info.await("user info").getJSONObject("data").getString("mem_name"));
    }

    @Test
    public void anEmptyNameIsAskedForAndNothingChanges() {
        View form = openProfile();
        ((EditText) form.findViewById(R.id.txtName)).setText("  ");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals(mHome.getString(R.string.input_username), ShadowToast.getTextOfLatestToast());
        Wait.idleFor(200);
        assertTrue(Launcher.dialog(mHome, "register").isAdded());
        assertEquals("Wen", User.getUserName());
    }

    /** Taps the menu's profile row and waits for the dialog to show the member's details. */
    private View openProfile() {
        Drawer.choose(mHome, FragmentLeftMenu.POS_MY_PROFILE);
        Wait.until("profile loaded", () -> Launcher.dialog(mHome, "register") != null
                && !((EditText) Launcher.dialog(mHome, "register").getView().findViewById(R.id.txtEmail)).getText().toString().isEmpty());
        return Launcher.dialog(mHome, "register").getView();
    }
}
