package com.nortaria.android.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app started and used as a user does: the LAUNCHER activity that the manifest declares, the
 * sign-in dialog it shows, and the activities that follow (the permission screen, then Home).
 */
public final class Launcher {

    private Launcher() {
    }

    /** Starts the activity the manifest declares for MAIN/LAUNCHER and waits for its sign-in dialog. */
    public static FragmentActivity launch(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        FragmentActivity launcher = (FragmentActivity) start(launch);
        Wait.until("sign-in dialog", () -> dialog(launcher, "signin") != null);
        return launcher;
    }

    /** Types the e-mail and password into the sign-in dialog, presses sign in and waits for the session. */
    public static void signIn(FragmentActivity launcher, String email, String password) {
        View form = dialog(launcher, "signin").getView();
        ((EditText) form.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) form.findViewById(R.id.txtPW)).setText(password);
        form.findViewById(R.id.btnLogin).performClick();
        Wait.until("signed in", User::isLogin);
    }

    /**
     * Follows what the activity started to Home. On the way, Home sends a user without the
     * storage permissions to the permission screen; the user allows what it asks for in the
     * system dialog.
     */
    public static HomeActivity followToHome(Activity from) {
        Activity next = start(nextStarted(from));
        if (next instanceof HomeActivity && !next.isFinishing()) {
            return (HomeActivity) next;
        }
        Activity check = next instanceof HomeActivity ? start(nextStarted(next)) : next;
        ShadowActivity.PermissionsRequest request = shadowOf(check).getLastRequestedPermission();
        if (request != null) {
            shadowOf(check.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            check.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        Activity home = start(nextStarted(check));
        assertTrue(home.getClass().getName(), home instanceof HomeActivity && !home.isFinishing());
        return (HomeActivity) home;
    }

    /**
     * Runs what is due, background loads and the next seconds of the screen, drawing its frames
     * (views such as the drawer move along in their drawing).
     */
    public static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 12; i++) {
            Wait.idleFor(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            decor.draw(frame);
        }
    }

    public static Fragment dialog(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(c, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent nextStarted(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** The shown view with this id: screens nest hidden twins of their buttons (e.g. the fab). */
    public static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
