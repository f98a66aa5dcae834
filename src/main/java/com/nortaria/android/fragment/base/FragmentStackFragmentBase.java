/*
 * Keeps a stack of child fragments inside this fragment's child FragmentManager, with a
 * subclass-made base fragment tagged "base" at the bottom and outside the back stack. Content
 * fragments are added or shown in transactions put on the back stack under their own tag, while
 * the fragment they cover is hidden by a separate transaction that is not on the back stack.
 * Popping an entry therefore does not unhide what lies below it; onBackStackChanged schedules a
 * delayed runnable that shows the new top. mTopFragmentTag tells that runnable which top is
 * expected, and saved state stores the top tag so reInitialVisible can hide everything but the top
 * after recreation.
 */
package com.nortaria.android.fragment.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.nortaria.android.R;
import com.nortaria.android.utils.LogUtils;

public abstract class FragmentStackFragmentBase extends FragmentBase
        implements FragmentManager.OnBackStackChangedListener {

    /**
     * The enter/exit pair is used when adding, hiding or showing; the delayed runnable swaps the
     * pairs and shows the top fragment with the pop animations.
     */
    private static final int ANIM_ENTER = R.anim.fragment_incoming;
    private static final int ANIM_EXIT = R.anim.fragment_outgoing;
    private static final int ANIM_POP_ENTER = R.anim.fragment_incoming_pop;
    private static final int ANIM_POP_EXIT = R.anim.fragment_outgoing_pop;
    /**
     * Tag of the bottom fragment, and the fallback answer of getTopFragmentTag and
     * getTopContentFragment when the back stack is empty.
     */
    private static final String BASE_FRAGMENT_TAG = "base";

    /**
     * Expected top tag; "" means any top is accepted. The runnable shows the top fragment only
     * when this is empty or equals that fragment's tag, and closeTopContentFragment and
     * popBackStack reset it to "".
     */
    private String mTopFragmentTag = "";

    /**
     * Created at construction, so it posts to the looper of the constructing thread; it is used
     * only to debounce the re-show runnable.
     */
    private Handler mHandler = new Handler();

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_stack_fragment_base;
    }

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        // regist listener
        getManager().addOnBackStackChangedListener(this);

        // The lookup by tag keeps a base fragment that the child manager restored after
        // recreation, instead of replacing it.
        FragmentBase baseFragment = getBaseFragment();
        if (baseFragment == null) {
            mTopFragmentTag = BASE_FRAGMENT_TAG;
            baseFragment = onCreateBaseFragment();
            getManager().beginTransaction()
                    .replace(R.id.content_nested_holder, baseFragment, BASE_FRAGMENT_TAG).commit();
            // Runs the replace at once so getBaseFragment and getTopContentFragment can find the
            // base fragment straight after this method.
            getManager().executePendingTransactions();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mTopFragmentTag = savedInstanceState.getString("STACK_TOP");
            // A restore with the base on top needs no fix-up; otherwise every fragment below the
            // saved top is hidden again.
            if (!mTopFragmentTag.equals(BASE_FRAGMENT_TAG)) {
                // 中途画面の表示復帰：表示を調整
                reInitialVisible();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The tag is read from the back stack, not from mTopFragmentTag, so "" is never saved and
        // an empty stack saves "base".
        outState.putString("STACK_TOP", getTopFragmentTag());
    }

    /**
     * Every stack operation goes through the child manager, so all stacked fragments live in
     * content_nested_holder of this fragment.
     */
    private FragmentManager getManager() {
        return getChildFragmentManager();
    }

    @Nullable
    private FragmentBase getBaseFragment() {
        return (FragmentBase) getManager().findFragmentByTag(BASE_FRAGMENT_TAG);
    }

    /**
     * 画面復帰に伴う表示調整
     */
    private void reInitialVisible() {
        // Builds one transaction that hides the base fragment and every back-stack fragment except
        // the top entry.
        FragmentManager fm = getManager();
        FragmentTransaction t = fm.beginTransaction();
        int count = fm.getBackStackEntryCount();

        // The base fragment is hidden only when some entry covers it; with an empty stack it stays
        // the visible top.
        if (count > 0) {
            // ベース画面を非表示に
            Fragment f = fm.findFragmentByTag(BASE_FRAGMENT_TAG);
            t.hide(f);
        }

        // iterate the list backwards and hide all fragments that are deeper in the stack than the
        // new fragment
        for (int i = count - 2; i >= 0; i--) {
            FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(i);
            String frtag = backEntry.getName();
            Fragment f = fm.findFragmentByTag(frtag);
            t.hide(f);
        }

        // スタックの最上位のみ表示
        t.commit();
        // Runs the hides at once so the restored screen does not briefly show stacked fragments.
        fm.executePendingTransactions();
    }

    /**
     * 最初の画面に戻る
     */
    public void showBaseFragment() {
        // スタックの最上位キー：ベースフラグメント
        mTopFragmentTag = BASE_FRAGMENT_TAG;

        // backstackをすべてpop
        getManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * With stack [A, B], adding C hides B and pushes C to give [A, B, C]; adding A instead pops C
     * and B through showIfExist. Passing the current top does nothing. A top that has a target
     * fragment is popped first, so the new fragment replaces it rather than stacking on it.
     */
    public void addContentFragment(FragmentBase fragment, String tagName) {
        FragmentBase topFragment = getTopContentFragment();
        if (topFragment == null || !topFragment.equals(fragment)) {
            LogUtils.log("stack:addContentFragment:" + tagName);
            if (topFragment != null && topFragment.getTargetFragment() != null) {
                // This pop sets mTopFragmentTag to "", so the runnable will show whatever ends up
                // on top.
                closeTopContentFragment(false);
            } else {
                // スタックの最上位キーをセット
                mTopFragmentTag = tagName;
            }

            // 既存表示中の子画面を取得し、表示
            if (!showIfExist(tagName)) {
                // The cover-hide is committed before the add; it is not on the back stack, and
                // popping the new entry later leaves the hidden fragment for the runnable to show
                // again.
                hideTopContentFragment();
                FragmentManager fm = getManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(ANIM_ENTER, ANIM_EXIT, ANIM_POP_ENTER, ANIM_POP_EXIT);
                t.add(R.id.content_nested_holder, fragment, tagName).addToBackStack(tagName)
                        .commit();
                // Runs at once so getTopContentFragment sees the new entry straight away.
                fm.executePendingTransactions();
            }
        }
    }

    /**
     * Hides the current top, which may be the base fragment, without a back-stack entry.
     */
    public void hideTopContentFragment() {
        FragmentBase topFragment = getTopContentFragment();
        // 最上位画面がある場合のみOK
        if (topFragment != null) {
            LogUtils.log("stack:hideTopFragment:" + topFragment.getTag());
            // An IllegalStateException from the transaction is printed and swallowed, which leaves
            // the fragment shown.
            try {
                topFragment.setUserVisibleHint(false);
                FragmentManager fm = getManager();
                FragmentTransaction t = fm.beginTransaction();
                t.setCustomAnimations(ANIM_ENTER, ANIM_EXIT, ANIM_POP_ENTER, ANIM_POP_EXIT)
                        .hide(topFragment).commit();
                fm.executePendingTransactions();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 子画面を閉じる
     */
    public void closeTopContentFragment(boolean isAnimate) {
        // When the stack is empty the top is the base fragment, and popBackStackImmediate has
        // nothing to pop.
        FragmentBase topFragment = getTopContentFragment();
        // 最上位画面がある場合のみOK
        if (topFragment != null) {
            mTopFragmentTag = "";
            FragmentManager fm = getManager();
            fm.popBackStackImmediate();
        }
    }

    /**
     * Pops while count >= entryIndex, leaving entryIndex-1 entries: with count 4 and entryIndex 2,
     * pops happen at 4, 3 and 2 and one entry remains. An entryIndex of 0 or 1 empties the stack.
     */
    private void popStackToEntry(int entryIndex) {
        FragmentManager fm = getManager();
        if (fm != null) {
            int count = fm.getBackStackEntryCount();
            while (count >= entryIndex) {
                if (count > 0) {
                    fm.popBackStackImmediate();
                    count--;
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns the fragment with that tag, the base fragment included, or null.
     */
    public FragmentBase exists(String tagName) {
        FragmentManager fm = getManager();
        return (FragmentBase) fm.findFragmentByTag(tagName);
    }

    /**
     * 引数のfragmentが存在すれば、そのfragmentにして表示
     */
    public void showIfExist(FragmentBase fragment, String tagName) {
        // Showing is pushed on the back stack under tagName, so a later pop hides this fragment
        // again and the runnable re-shows the one below.
        if (!fragment.equals(getTopContentFragment())) {
            hideTopContentFragment();
            // スタックの最上位に表示
            showFragment(fragment, tagName);
        }
    }

    /**
     * Walks from the top, popping each entry whose name differs from tagName, and returns true on
     * reaching a match. It sets mTopFragmentTag as soon as a fragment with the tag exists, even if
     * no entry matches. In that case, as for "base", every entry is popped and it returns false.
     */
    public boolean showIfExist(String tagName) {
        FragmentManager fm = getManager();
        FragmentBase frag = (FragmentBase) fm.findFragmentByTag(tagName);
        if (frag != null) {
            mTopFragmentTag = tagName;
            // 存在するとき
            int count = fm.getBackStackEntryCount();
            for (int i = count - 1; i >= 0; i--) {
                FragmentManager.BackStackEntry backEntry = fm.getBackStackEntryAt(i);
                String name = backEntry.getName();
                LogUtils.log("stack:showIfExist:" + name);
                if (name.equals(tagName)) {
                    // backEntryが存在したとき
                    LogUtils.log("stack:showIfExist:true");
                    return true;
                } else {
                    // 一致しないので、最上位をpop
                    fm.popBackStackImmediate();
                }
            }
        }
        return false;
    }

    /**
     * The show transaction is added to the back stack under tagName, so getTopContentFragment
     * reports this fragment as top.
     */
    private void showFragment(FragmentBase fragment, String tagName) {
        mTopFragmentTag = tagName;
        FragmentManager fm = getManager();
        FragmentTransaction t = fm.beginTransaction();
        t.setCustomAnimations(ANIM_ENTER, ANIM_EXIT, ANIM_POP_ENTER, ANIM_POP_EXIT).show(fragment)
                .addToBackStack(tagName).commit();
        fm.executePendingTransactions();
        // Set after the transaction has run, so the hint follows the fragment being shown.
        fragment.setUserVisibleHint(true);
    }

    /**
     * スタック管理上の最上位Fragmentを取得
     */
    @Nullable
    public FragmentBase getTopContentFragment() {
        FragmentManager fm = getManager();
        FragmentBase f = null;
        if (fm != null) {
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
                String frtag = entry.getName();
                // スタックの最上位
                f = (FragmentBase) fm.findFragmentByTag(frtag);
            } else {
                // base fragment
                f = getBaseFragment();
            }
        }
        return f;
    }

    private String getTopFragmentTag() {
        FragmentManager fm = getManager();
        if (fm != null) {
            int count = fm.getBackStackEntryCount();
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - 1);
                // スタックの最上位
                return entry.getName() != null ? entry.getName() : BASE_FRAGMENT_TAG;
            }
        }
        return BASE_FRAGMENT_TAG;
    }

    // getManager()pop
    public boolean popBackStack() {
        // Clears the expected tag so the runnable accepts whatever becomes top; returns false when
        // nothing was popped.
        mTopFragmentTag = "";
        return getManager().popBackStackImmediate();
    }

    protected abstract FragmentBase onCreateBaseFragment();

    // getManager()backstack変更
    @Override
    public void onBackStackChanged() {
        // Fires for every pop, including each pop inside the showIfExist loop.
        reArrangeTopFragmentVisible();
    }

    // pop後の最上位の表示を整える
    private void reArrangeTopFragmentVisible() {
        // 処理を遅らせる(10ms)
        mHandler.removeCallbacks(runnable);
        // Cancelling before posting merges a burst of changes within 10 ms into one run; three
        // pops in showIfExist cause a single re-show.
        mHandler.postDelayed(runnable, 10);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Skipped while this fragment is hidden or not active, so nothing is shown behind
            // another screen.
            if (isVisible() && isActive()) {
                FragmentBase topFragment = getTopContentFragment();
                if (topFragment != null && !topFragment.isVisible()) {
                    try {
                        // If mTopFragmentTag names a different fragment, for example one whose add
                        // is still pending, the current top is left hidden.
                        if (TextUtils.isEmpty(mTopFragmentTag) || mTopFragmentTag.equals(topFragment.getTag())) {
                            FragmentManager fm = getManager();
                            fm.beginTransaction()
                                    .setCustomAnimations(ANIM_POP_ENTER, ANIM_POP_EXIT, ANIM_ENTER, ANIM_EXIT)
                                    .show(topFragment).commit();
                            topFragment.setUserVisibleHint(true);
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}
