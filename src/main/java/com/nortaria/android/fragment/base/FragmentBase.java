package com.nortaria.android.fragment.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.activity.HomeActivity;
import com.nortaria.android.controller.member.User;
import com.nortaria.android.fragment.signin.DialogLogin;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.utils.LogUtils;
import com.nortaria.android.utils.NaviUtils;
import com.nortaria.android.utils.PermissionUtils;
import com.nortaria.library.utils.UIUtils;
import com.squareup.leakcanary.RefWatcher;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 1. Fragment Level에서 페이지 단위 및 이벤트 단위로 Permission을 요청 할 수 있다.
 * 2. Broadcast 연동이 가능하다.
 * 3. 해당 Fragment가 화면에 보여지는 상태 처리가 가능하다
 */
public abstract class FragmentBase extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Values for mCurrentViewMode. Each show method sets one before it changes the container, and
     * updateActiveStatus reacts only to CONTENT and EMPTY.
     */
    protected static final int VIEW_MODE_LOGIN = 1;
    protected static final int VIEW_MODE_LOADING = 2;
    protected static final int VIEW_MODE_PERMISSION = 3;
    protected static final int VIEW_MODE_CONTENT = 4;
    protected static final int VIEW_MODE_ERROR = 5;
    protected static final int VIEW_MODE_EMPTY = 6;
    /**
     * Request codes passed to requestPermissions and to the settings screen;
     * onRequestPermissionsResult handles only the page-level code.
     */
    private static final int PERMISSION_REQUEST_CODE_PAGE_LEVEL = 80;
    private static final int PERMISSION_REQUEST_CODE_EVENT_LEVEL = 81;
    private FrameLayout mContentContainer;
    private View mContentView;
    private View mLoadingView;
    private View mEmptyView;
    private View mErrorView;
    private View mSignInView;
    private View mPermissionView;
    /**
     * The receiver currently registered with the activity, or null when there is none, so
     * unregisterReceiver can run repeatedly.
     */
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Set before opening settings or re-requesting from the permission view, and after a
     * page-level grant; onResume clears it and runs checkViewRequirements again.
     */
    private boolean mIsResumeFromPermissionPageLevel = false;
    private int mCurrentViewMode;
    /**
     * mIsVisible and mIsStop feed isActive, while mIsActive keeps the last reported state so the
     * callbacks fire only on transitions.
     */
    private boolean mIsVisible = true;
    private boolean mIsStop = true;
    private boolean mIsActive = false;
    /**
     * Last keyboard state seen by onGlobalLayout, so onKeyboardVisibleChanged is posted only when
     * it flips.
     */
    private boolean isKeyboardVisible = false;
    /**
     * Ensures onContentViewCreated runs once per content creation; onViewCreated and onDetach
     * reset it.
     */
    protected boolean mIsContentViewCreated = false;
    /**
     * Page-level permissions taken from onGetPermissions; when the list is empty checkPermissions
     * always passes.
     */
    private ArrayList<String> permissionsForPageBlock = new ArrayList<>();
    @Retention(RetentionPolicy.SOURCE)
    public  @interface ViewMode {

    }

    /**
     * Layout resource of the real content. A value of 0 or less makes showContentView skip
     * inflation, leaving the container without content.
     */
    abstract protected int onGetContentLayout();

    /**
     * Permissions the whole page requires; null adds none, so the page goes straight to the login
     * check.
     */
    protected String[] onGetPermissions() {
        return null;
    }

    /**
     * Overide가 가능한 컨테이너 레이아웃, contentContainer id의 FrameLayout을 포함해야함.
     */
    protected int onGetContainerLayout() {
        return R.layout.fragment_base;
    }

    /**
     * When true, checkLogin requires User.isLogin(), and the receiver also listens for the session
     * status action.
     */
    protected boolean isNeedLogin() {
        return false;
    }

    protected boolean useFabButton() { return false;}

    /**
     * Casting means a host that is not a HomeActivity throws ClassCastException here.
     */
    protected HomeActivity getSupportActivity() {
        return (HomeActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Wraps each item's icon and tints it with menu_tintcolor so all icons share one color;
        // items without an icon are skipped.
        for(int i=0;i<menu.size();i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, UIUtils.getColorFromResource(getContext(), R.color.menu_tintcolor));
                menu.getItem(i).setIcon(drawable);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, because the fragment manager attaches the returned root; the
        // layout must contain the contentContainer FrameLayout.
        View view = inflater.inflate(onGetContainerLayout(), container, false);
        mContentContainer = (FrameLayout) view.findViewById(R.id.contentContainer);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.log("onViewCreated:" + this.getClass().getSimpleName());
        // A recreated view hierarchy starts with an empty container, so the old content reference
        // and the created flag are dropped before the requirements check.
        mIsContentViewCreated = false;
        mContentView = null;
        // Appended on every view creation, not replaced.
        if(onGetPermissions()!=null) {
            permissionsForPageBlock.addAll(Arrays.asList(onGetPermissions()));
        }
        // Picks the first screen: a permission request or permission view, the sign-in view, or
        // the content.
        checkViewRequirements();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop flip mIsStop and re-evaluate activity, so leaving the screen reports
        // inactive.
        mIsStop = false;
        updateActiveStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the requirement check only after a permission or settings round trip has flagged
        // it.
        if(mIsResumeFromPermissionPageLevel) {
            mIsResumeFromPermissionPageLevel = false;
            checkViewRequirements();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsStop = true;
        updateActiveStatus();
    }

    @Override
    public void onDestroyView() {
        // Drops the receiver before the view goes away, then removes the layout listener that
        // showContentView added, using removeGlobalOnLayoutListener below API 16 where the newer
        // name is missing.
        unregisterReceiver();
        if (Build.VERSION.SDK_INT >= 16) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        else {
            getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        LogUtils.log("onDetach:" + this.getClass().getSimpleName());
        super.onDetach();
        // Clears every cached view so none is held after the fragment leaves its activity.
        mIsContentViewCreated = false;
        mContentView = null;
        mLoadingView = null;
        mEmptyView = null;
        mErrorView = null;
        mSignInView = null;
        mPermissionView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hands the destroyed fragment to LeakCanary's RefWatcher, which reports it if it stays
        // reachable.
        RefWatcher refWatcher = SharyApplication.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing through a fragment transaction updates visibility and re-evaluates
        // activity.
        mIsVisible = !hidden;
        updateActiveStatus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The hint is stored even before a view exists, but the superclass call and the activity
        // update wait until getView() is non-null.
        mIsVisible = isVisibleToUser;
        if (getView() != null) {
            super.setUserVisibleHint(isVisibleToUser);
            updateActiveStatus();
        }
    }

    private void updateActiveStatus() {
        // Only content and empty modes report transitions, so switching to loading or error leaves
        // mIsActive as it was. Example: with content shown, onStop makes isActive false while
        // mIsActive is true, so onBecomeInActive fires once; a repeated stop does nothing.
        if (mCurrentViewMode == VIEW_MODE_CONTENT || mCurrentViewMode == VIEW_MODE_EMPTY) {
            if (isActive()) {
                if (!mIsActive) {
                    mIsActive = true;
                    onBecomeActive();
                }
            }
            else {
                if (mIsActive) {
                    mIsActive = false;
                    onBecomeInActive();
                }
            }
        }
    }

    /**
     * Active means started, marked visible by the hint or hidden state, and not hidden by the
     * fragment manager.
     */
    protected boolean isActive() {
        return !mIsStop && mIsVisible && !isHidden();
    }

    protected void onBecomeActive() {
    }

    protected void onBecomeInActive() {
    }

    private void checkViewRequirements() {

        // Login is checked only when permissions pass; a false result means checkPermissions
        // already showed the permission view or started a request.
        if(checkPermissions(PERMISSION_REQUEST_CODE_PAGE_LEVEL)) {
            if(!checkLogin()) {
                showSignInView();
            }
            else {
                showContentView();
            }
        }
    }

    private void clearViews() {

        if(mEmptyView!=null) mContentContainer.removeView(mEmptyView);
        if(mErrorView!=null) mContentContainer.removeView(mErrorView);
        if(mLoadingView!=null) mContentContainer.removeView(mLoadingView);
        if(mSignInView!=null) mContentContainer.removeView(mSignInView);
        if(mPermissionView!=null) mContentContainer.removeView(mPermissionView);
        mEmptyView = null;
        mErrorView = null;
        mLoadingView = null;
        mSignInView = null;
        mPermissionView = null;
    }

    private boolean checkLogin() {
        // Passes when login is not needed, or when it is needed and User.isLogin() is true.
        if(!isNeedLogin() || (isNeedLogin() && User.isLogin()) ) {
            return true;
        }
        return false;
    }

    protected View createLoginView() {

        // Inflated lazily, but the click listener is reattached on every call; it opens
        // DialogLogin through the activity's fragment manager.
        if(mSignInView==null) {
            mSignInView = getLayoutInflater(null).inflate(R.layout.view_login, null);
        }

        Button btnLogin = (Button) mSignInView.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogLogin dialog = DialogLogin.newInstance();
                dialog.show(getActivity().getSupportFragmentManager(), "signin");
            }
        });

        return mSignInView;
    }

    protected void showSignInView() {

        mCurrentViewMode = VIEW_MODE_LOGIN;
        clearViews();
        hideContentView();
        View loginView = createLoginView();
        mContentContainer.addView(loginView);
        // With null actions the receiver listens only for the session status action on
        // login-required screens, so a sign-in broadcast runs checkViewRequirements again.
        setBroadcastReceiver(null);
        updateActiveStatus();
    }

    protected void onContentViewCreated() {
        // Registers the subclass's actions once content exists; an override that skips super
        // leaves no receiver registered.
        String[] broadcastFilter = onSetBroadCastListener();
        setBroadcastReceiver(broadcastFilter);
    }

    protected void hideContentView() {
        // Content is hidden rather than removed, so its views and state survive a switch to
        // another mode and back.
        if(isAdded() && mContentView!=null) mContentView.setVisibility(View.GONE);
    }

    protected void showContentView() {
        if(isAdded()) {
            mCurrentViewMode = VIEW_MODE_CONTENT;
            clearViews();

            // The first call inflates content and registers this fragment as the layout listener
            // for keyboard detection; later calls only make the existing view visible again.
            if (mContentView == null) {
                if(onGetContentLayout()>0) {
                    mContentView = getLayoutInflater(null).inflate(onGetContentLayout(), null);
                    mContentContainer.addView(mContentView);
                    getView().getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
            } else {
                mContentView.setVisibility(View.VISIBLE);
            }

            // Stays set until onViewCreated or onDetach resets it, so returning from loading or
            // error does not register the receiver again.
            if (!mIsContentViewCreated) {
                mIsContentViewCreated = true;
                onContentViewCreated();
            }

            updateActiveStatus();
        }
    }

    protected boolean isContentViewVisible() {
        return (mContentView!=null && mContentView.getVisibility() == View.VISIBLE);
    }

    @LayoutRes
    protected int onGetLoadingViewLayout() {
        return R.layout.view_loading;
    }

    protected View onCreateLoadingView() {
        if(mLoadingView==null) {
            mLoadingView = getLayoutInflater(null).inflate(onGetLoadingViewLayout(), null);
        }
        return mLoadingView;
    }

    protected void showLoadingView() {

        if(isAdded()) {
            mCurrentViewMode = VIEW_MODE_LOADING;
            clearViews();
            hideContentView();
            mContentContainer.addView(onCreateLoadingView());
        }
    }

    /**
     * Shows the loading view if none exists, then sets txtLoading; a null or empty message hides
     * the label. An existing loading view is already in the container, since clearViews nulls
     * removed ones.
     */
    protected void showLoadingView(String message) {
        if(isAdded()) {
            if (mLoadingView == null) {
                showLoadingView();
            }
            AppCompatTextView txtLoading = (AppCompatTextView) mLoadingView.findViewById(R.id.txtLoading);
            if (TextUtils.isEmpty(message)) {
                txtLoading.setVisibility(View.GONE);
            } else {
                txtLoading.setVisibility(View.VISIBLE);
                txtLoading.setText(message);
            }
        }
    }

    @LayoutRes
    protected int onGetErrorViewLayout() {
        return R.layout.view_error;
    }

    protected String onGetErrorTitle() {
        return getString(R.string.error_network_title);
    }

    protected String onGetErrorMessage() {
        return getString(R.string.error_network_message);
    }

    /**
     * Fills the two labels from onGetErrorTitle and onGetErrorMessage, which default to network
     * error strings, and routes button1 to onRetryClicked.
     */
    protected void onErrorViewCreated(View view) {
        ((TextView) view.findViewById(R.id.txtLabel1)).setText(onGetErrorTitle());
        ((TextView) view.findViewById(R.id.txtLabel2)).setText(onGetErrorMessage());
        view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRetryClicked();
            }
        });
    }

    protected View onCreateErrorView() {

        // Configuration runs once per inflation; because clearViews nulls the reference, each
        // showErrorView after another mode inflates and configures a new view.
        if(mErrorView==null) {
            mErrorView = getLayoutInflater(null).inflate(onGetErrorViewLayout(), null);
            onErrorViewCreated(mErrorView);
        }
        return mErrorView;
    }

    /**
     * Empty by default; the error view's button calls it.
     */
    protected void onRetryClicked() {

    }

    protected void onFabButtonClicked(FloatingActionButton btn) {

    }

    protected Drawable onGetFabButtonIcon(Context context) {
        return null;
    }

    protected void showErrorView() {
        if(isAdded()) {
            mCurrentViewMode = VIEW_MODE_ERROR;
            clearViews();
            hideContentView();
            mContentContainer.addView(onCreateErrorView());
        }
    }

    @LayoutRes
    protected int onGetEmptyViewLayout() {
        return R.layout.view_empty_message_1line;
    }

    protected String emptyMessage() {
        return getString(R.string.empty_no_data_message);
    }

    /**
     * Puts emptyMessage() into txtLabel1 once per inflation.
     */
    protected void onEmptyViewCreated(View view) {
        ((TextView) view.findViewById(R.id.txtLabel1)).setText(emptyMessage());
    }

    protected View onCreateEmptyView() {

        if(mEmptyView==null) {
            mEmptyView = getLayoutInflater(null).inflate(onGetEmptyViewLayout(), null);
            onEmptyViewCreated(mEmptyView);
        }
        return mEmptyView;
    }

    protected void showEmptyView() {
        if(isAdded()) {
            mCurrentViewMode = VIEW_MODE_EMPTY;
            clearViews();
            hideContentView();
            mContentContainer.addView(onCreateEmptyView());
        }
    }

    /**
     * When no empty view exists this shows one, which also switches the mode to EMPTY.
     */
    protected View getEmptyView() {
        if(mEmptyView==null) {
            showEmptyView();
        }
        return mEmptyView;
    }

    /**
     * Returns true when no page permissions are listed or all are granted. Otherwise it returns
     * false after showing the permission view when PermissionUtils reports a rationale, or after
     * requesting directly with requestCode.
     */
    private boolean checkPermissions(int requestCode) {

        boolean result = true;
        String[] permissions = permissionsForPageBlock.toArray(new String[permissionsForPageBlock.size()]);

        if (permissions.length!=0 && !PermissionUtils.hasAllPermissions(permissions)) {
            if(PermissionUtils.needShowRequestPermissionRationale(getSupportActivity(), permissions)) {
                showPermissionView();
                result = false;
            }
            else {
                requestPermissions(permissions, requestCode);
                result = false;
            }
        }
        return result;
    }

    @LayoutRes
    protected int onGetPermissionViewLayout() {
        return R.layout.view_permission;
    }

    protected View onCreatePermissionView() {
        if(mPermissionView==null) {
            mPermissionView = getLayoutInflater(null).inflate(onGetPermissionViewLayout(), null);
        }
        return mPermissionView;
    }

    /**
     * The button opens the app settings screen when PermissionUtils reports no rationale, and asks
     * again otherwise. Both paths set mIsResumeFromPermissionPageLevel, so the next onResume
     * checks again.
     */
    protected void showPermissionView() {

        if(isAdded()) {

            mCurrentViewMode = VIEW_MODE_PERMISSION;
            clearViews();
            hideContentView();
            mPermissionView = onCreatePermissionView();
            mContentContainer.addView(mPermissionView);

            mPermissionView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String[] permissions = permissionsForPageBlock.toArray(new String[permissionsForPageBlock.size()]);
                    mIsResumeFromPermissionPageLevel = true;
                    if (!PermissionUtils.needShowRequestPermissionRationale(getHomeActivity(), permissions)) {
                        NaviUtils.showAppSetting(FragmentBase.this, PERMISSION_REQUEST_CODE_PAGE_LEVEL);
                    }
                    else {
                        requestPermission(permissions, PERMISSION_REQUEST_CODE_PAGE_LEVEL);
                    }
                }
            });
        }
    }

    /**
     * Checks one permission before an action and returns true only if it is held. Otherwise it
     * returns false after a confirm dialog that can open settings, or after a direct system
     * request; onRequestPermissionsResult does nothing for the event code.
     */
    protected boolean checkPermissionForEvent(String permission) {

        boolean result = true;

        if (!hasPermission(permission)) {

            if(PermissionUtils.needShowRequestPermissionRationale(getHomeActivity(), new String[]{permission})) {
                CommonUtils.showConfirmDialog(getContext(), R.string.error_permission_title, R.string.error_permission_message, new CommonUtils.ConfirmDialogResultListener() {
                    @Override
                    public void onClick(boolean result) {
                        if(result) {
                            NaviUtils.showAppSetting(FragmentBase.this, PERMISSION_REQUEST_CODE_EVENT_LEVEL);
                        }
                    }
                });
            }
            else {
                requestPermission(permission, PERMISSION_REQUEST_CODE_EVENT_LEVEL);
            }
            result = false;
        }
        return result;
    }

    protected boolean hasPermission(String permission) {
        return (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Uses the page-level code, so its result goes through the page-level branch of
     * onRequestPermissionsResult.
     */
    protected void requestPermission(String permission) {
        requestPermissions(new String[]{permission}, PERMISSION_REQUEST_CODE_PAGE_LEVEL);
    }

    protected void requestPermission(String[] permission, int requestCode) {
        requestPermissions(permission, requestCode);
    }

    protected void requestPermission(String permission, int requestCode) {
        requestPermission(new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any page permission is still missing, the permission view is shown; otherwise the
        // flag defers the re-check to the following onResume.
        if(requestCode == PERMISSION_REQUEST_CODE_PAGE_LEVEL) {

            if (!PermissionUtils.hasAllPermissions(onGetPermissions())) {
                showPermissionView();
            }
            else {
                mIsResumeFromPermissionPageLevel = true;
            }
        }
    }

    protected String[] onSetBroadCastListener() {
        return null;
    }

    protected void onBroadcastReceived(String action, Bundle data) {
    }

    /**
     * Unregisters the previous receiver first, so only one is registered at a time. A receiver is
     * registered even when the filter ends up with no actions.
     */
    protected void setBroadcastReceiver(String[] actions) {

        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();

        if(actions!=null) {
            for (int i = 0; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
        }
        if(isNeedLogin()) {
            intentFilter.addAction("com.nortaria.android.session.status.changed");
        }

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtils.log("onReceive:" + intent.getAction());
                // On login-required screens a session change runs the full requirement check;
                // every other delivery passes the action and extras to onBroadcastReceived.
                if (intent.getAction().equals("com.nortaria.android.session.status.changed")) {
                    if(isNeedLogin()) {
                        checkViewRequirements();
                    }
                    else {
                        onBroadcastReceived(intent.getAction(), intent.getExtras());
                    }
                } else {
                    onBroadcastReceived(intent.getAction(), intent.getExtras());
                }
            }
        };
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    protected void unregisterReceiver() {
        // With no receiver this does nothing, so both setBroadcastReceiver and onDestroyView can
        // call it.
        if(mBroadcastReceiver!=null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    protected HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    protected void onKeyboardVisibleChanged(boolean isVisible) {

    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass of the fragment's view; a change is delivered 500 ms later
        // through a Handler on the calling thread.
        boolean isShown = isSoftKeyboardShown(getActivity(), getView());
        if( isKeyboardVisible != isShown) {
            isKeyboardVisible = isShown;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onKeyboardVisibleChanged(isShown);
                }
            }, 500);
        }
    }

    private boolean isSoftKeyboardShown(Activity activity, View containerView) {

        // Counts the keyboard as shown when the decor view is taller than the fragment root by
        // more than 250 converted by UIUtils.getPixelSize. Example: if that gives 750 px, a decor
        // of 1920 and a root of 1100 differ by 820, so this returns true.
        final int decorHeight = activity.getWindow().getDecorView().getHeight();
        final int heightVisible = containerView.getHeight();
        return (decorHeight - heightVisible) > UIUtils.getPixelSize(getContext(), 250);
    }
    /**
     * back 버튼 동작 처리를 프래그먼트에서 직접 지정할수 있습니다.
     *
     * @return back 버튼을 프래그먼트에서 처리했으면 true, 기본값은 false 입니다.
     */
    public boolean onBackPressed() {
        return false;
    }
}
