// The start of the app on this machine (named in the README): it brings up the backend stand-in and
// stream relay (stubs/server), registers the host's media parts with three sample songs (HostMedia),
// launches the LAUNCHER activity that src/main/AndroidManifest.xml declares under Robolectric, and
// goes on as a user would: signs in with a member of the backend, grants the permissions the app
// asks for, and lands on Home. It saves a picture of each screen to target/: start-splash.png (the
// launcher with its sign-in dialog), start-menu.png (Home with the menu drawer it opens on a first
// start), start-home.png (Home with its tabs) and start-songs.png (the Songs tab listing the sample
// songs). It is no test (surefire's default names leave it out); it runs when named:
//     mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package com.nortaria.android.host;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.setting.SettingDesignMenuController;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        FreshApp.reset();
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        HostMedia.install();
        HostMedia.addSampleSongs(app);
        HostMedia.bindPlaybackService(app);

        // a member of the backend, signed out as after a restart of the app
        String email = Accounts.newEmail("ada");
        Accounts.register("Ada", email);
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();

        // the launcher, as the manifest declares it, signs in through its dialog and goes on to
        // Home; the permissions Home asks for are granted as a user would
        FragmentActivity splash = Launcher.launch(app);
        save(splash, "start-splash.png");
        Launcher.signIn(splash, email, Accounts.PASSWORD);
        HomeActivity home = Launcher.followToHome(splash);

        // on the first start Home opens the menu drawer by itself; the back key closes it
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            save(home, "start-menu.png");
            home.onBackPressed();
            Launcher.settle(home);
        }
        save(home, "start-home.png");

        // the library's Songs tab lists the songs of the media store
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        int songs = SettingDesignMenuController.getInstance().getMenuPosition(home.getString(R.string.tabs_home_songs_key));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(songs).performClick();
        Launcher.settle(home);
        save(home, "start-songs.png");
    }

    /** The build directory (target/): the one holding this class's test-classes. */
    private static File buildDirectory() {
        String me = AppStart.class.getName().replace('.', '/') + ".class";
        try {
            File file = new File(ClassLoader.getSystemClassLoader().getResource(me).toURI());
            return new File(file.getPath().substring(0, file.getPath().length() - me.length())).getParentFile();
        } catch (java.net.URISyntaxException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Draws the activity's window and the windows above it (dialogs), as the screen shows them,
     * and writes the picture to target/.
     */
    private static void save(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth();
        int height = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Only windows whose context is the activity, or a wrapper directly around it, are
            // drawn; a toast, a window of another context or one wrapped twice is left out, though
            // the screen would show it.
            if (root == decor || !root.isShown() || root.getContext() != activity && !(root.getContext() instanceof ContextWrapper
                    && ((ContextWrapper) root.getContext()).getBaseContext() == activity)) {
                continue;
            }
            // a floating window of the activity (a dialog), centred as the window manager places it
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
            }
            canvas.save();
            // The window is always centred: its gravity and x and y offsets are not read, whereas
            // the window manager places a window by them, so a dialog positioned elsewhere comes
            // out centred in the picture.
            canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        File dir = buildDirectory();
        try (OutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
