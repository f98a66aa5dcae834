/*
 * Helps tests that involve several members. join registers a member through Accounts and keeps its
 * member index. actAs swaps the session cookie by signing in again, after which get, post and
 * postStory send the app's own HttpRequest as that member and block on a Reply. openHome reaches a
 * signed-in Home through the launcher, openTab switches its tabs, and texts and row read the rows
 * a RecyclerView has laid out. All of these share the default CookieHandler's cookie store.
 */
package com.nortaria.android.testing;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.fragment.base.FragmentBase;
import com.nortaria.android.fragment.home.FragmentHomeContent;
import com.nortaria.android.lib.http.HttpRequest;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Members of the social side: each made with the app's sign-up request, and the session the app's
 * requests go out with switched between them by signing in again (the backend knows the session by
 * its cookie). Home opened from the launcher as one of them, and the rows of its lists read back.
 */
public final class Social {

    public static final class Member {
        public final String name;
        public final String email;
        /**
         * The member index from the sign-up reply.
         */
        public final long idx;

        Member(String name, String email, long idx) {
            this.name = name;
            this.email = email;
            this.idx = idx;
        }
    }

    private Social() {
    }

    public static Member join(String name) {
        String email = Accounts.newEmail(name);
        return new Member(name, email, Accounts.register(name, email).getMemIdx());
    }

    /** The app's requests go out as this member from now on. */
    public static void actAs(Member m) {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // Clearing first drops the previous session cookie, so only the new sign-in's session goes
        // out with later requests.
        Accounts.signIn(m.email, Accounts.PASSWORD);
    }

    /** A GET the app's way, as the member now acted as; params are name, value pairs. */
    public static JSONObject get(int url, Object... params) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> request = new HttpRequest<>(Accounts.url(url), JSONObject.class, reply);
        // Params come in name, value order: get(url, "page", 1, "size", 20) adds page=1 and
        // size=20. Names must be Strings, values go through String.valueOf, and an odd count
        // throws on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam((String) params[i], String.valueOf(params[i + 1]));
        }
        request.get();
        // await blocks while running the main looper and fails the test on onFailed; the url
        // doubles as the wait label.
        return reply.await(Accounts.url(url));
    }

    public static JSONObject post(int url, Object... params) {
        Reply<JSONObject> reply = new Reply<>();
        HttpRequest<JSONObject> request = new HttpRequest<>(Accounts.url(url), JSONObject.class, reply);
        // Same name, value pairing as in get.
        for (int i = 0; i < params.length; i += 2) {
            request.addParam((String) params[i], String.valueOf(params[i + 1]));
        }
        request.post();
        return reply.await(Accounts.url(url));
    }

    /** A text story posted as the member now acted as; returns its feed id. */
    public static String postStory(String text) {
        String id = post(R.string.url_newsfeed_add, "message", text, "attach_type", "", "attach_data", "")
                .optString("feed_id");
        // optString gives "" when feed_id is missing, so a reply without it fails here.
        if (id.isEmpty()) {
            throw new AssertionError("story not posted: " + text);
        }
        return id;
    }

    /** Launches the app, signs in as the member and returns Home with its menu closed. */
    public static HomeActivity openHome(Member m) {
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        // Each call starts from a fresh launch, with the session cookies cleared just before.
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity launcher = Launcher.launch(app);
        Launcher.signIn(launcher, m.email, Accounts.PASSWORD);
        HomeActivity home = Launcher.followToHome(launcher);
        Launcher.settle(home);
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            home.onBackPressed();
            Launcher.settle(home);
        }
        return home;
    }

    /** Taps Home's tab with the title and returns the fragment of the class shown in it. */
    public static <F extends Fragment> F openTab(HomeActivity home, String title, Class<F> type) {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        // The tab views sit inside the TabLayout's first child in the order of tabs_home, so the
        // title's index in that array picks the tab; a title missing from the array fails.
        List<String> titles = Arrays.asList(home.getResources().getStringArray(R.array.tabs_home));
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(titles.indexOf(title)).performClick();
        Launcher.settle(home);
        FragmentBase top = ((FragmentHomeContent) home.getSupportFragmentManager()
                .findFragmentById(R.id.homeContentContainer)).getTopContentFragment();
        // The first visible child fragment of the type wins, and hidden pages of the same type are
        // passed over.
        for (Fragment f : top.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in tab " + title);
    }

    /** The texts of the view with the id in each row on screen, top down ("" for rows without it). */
    public static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Only rows currently laid out are read, not the adapter's whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            texts.add(v instanceof TextView ? ((TextView) v).getText().toString() : "");
        }
        return texts;
    }

    /** The row on screen whose view with the id shows the text. */
    public static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            // The first matching row is returned; on failure, the message lists what was on
            // screen.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row showing " + text + " in " + texts(list, id));
    }
}
