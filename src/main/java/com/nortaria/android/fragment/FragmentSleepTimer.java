/*
 * Shows and controls one shared sleep timer: a switch in the toolbar menu starts or stops it, and
 * a circular progress view and a text label show how far it has run. Turning the switch on opens a
 * choice dialog, and only a pick in that dialog starts the controller; initView then redraws the
 * circle from the controller's remaining and total time. While the fragment is active, a handler
 * task refreshes the remaining-time text once a second. That task is started in onBecomeActive and
 * must be removed in onBecomeInActive, or it keeps rescheduling itself.
 */
package com.nortaria.android.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.nortaria.android.R;
import com.nortaria.android.controller.SleepTimerController;
import com.nortaria.android.fragment.base.ToolbarFragmentBase;
import com.nortaria.android.utils.CommonUtils;
import com.nortaria.android.widget.CircleProgress;
import com.nortaria.library.utils.DateUtils;

public class FragmentSleepTimer extends ToolbarFragmentBase
        implements CircleProgress.CircleProgressListener {

    public synchronized static FragmentSleepTimer newInstance() {
        return new FragmentSleepTimer();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String onSetTitle() {
        return getString(R.string.title_sleep_timer);
    }

    @Override
    protected int onGetContentLayout() {
        return R.layout.fragment_sleep_timer;
    }

    private AppCompatTextView mTxtTime;
    private CircleProgress mCircleProgress;
    /**
     * Bound in onCreateOptionsMenu, which can run after the views are first drawn, so this can
     * still be null when the timer display is reset.
     */
    private SwitchCompat mSwitch;

    @Override
    protected void onContentViewCreated() {
        super.onContentViewCreated();

        mCircleProgress = (CircleProgress) getView().findViewById(R.id.circleProgress);
        mTxtTime = (AppCompatTextView) getView().findViewById(R.id.txtTime);

        CommonUtils.setFont(getContext(), mTxtTime, "Roboto-Thin.ttf");

        // Draws the current timer state as soon as the views exist, so a running timer shows its
        // arc without waiting for onBecomeActive.
        initView();
    }

    @Override
    protected void onBecomeActive() {
        super.onBecomeActive();

        initView();
        // The runnable reposts itself, so the loop ends only when removeCallbacksAndMessages runs
        // in onBecomeInActive.
        mHandler.post(mRunnableTimer);
        CommonUtils.setLogPageView(getSupportActivity(), "/sleeptimer");
    }

    @Override
    protected void onBecomeInActive() {
        super.onBecomeInActive();

        mCircleProgress.stop();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.switch_menu, menu);

        MenuItem toggleservice = menu.findItem(R.id.action_switch);
        mSwitch = (SwitchCompat) toggleservice.getActionView().findViewById(R.id.switchForActionBar);
        // Synced before the listener is attached, so this initial setChecked cannot open the
        // dialog or stop the timer.
        mSwitch.setChecked(SleepTimerController.getInstance().isRunning());
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Checking the switch starts nothing by itself; the timer starts only when a
                // duration is picked in the dialog.
                if (isChecked) {
                    displayTimeset();
                } else {
                    stop();
                }
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void displayTimeset() {
        CommonUtils.showChoiceDialogs(getActivity(),
                getString(R.string.dialog_title_choose),
                getResources().getStringArray(R.array.sleeptimer_items),
                -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SleepTimerController controller = getSleepTimerController();
                        // Dialog indices 0 to 4 map to start arguments 10, 30, 60, 120 and 180.
                        // Any other index starts nothing, and initView then resets the display
                        // because the timer is not running.
                        switch (which) {
                            case 0:
                                controller.start(10);
                                break;
                            case 1:
                                controller.start(30);
                                break;
                            case 2:
                                controller.start(60);
                                break;
                            case 3:
                                controller.start(120);
                                break;
                            case 4:
                                controller.start(180);
                                break;
                        }

                        initView();
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling or dismissing leaves the switch checked with no duration
                        // chosen, so it is reset to the controller's real state.
                        mSwitch.setChecked(getSleepTimerController().isRunning());
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mSwitch.setChecked(getSleepTimerController().isRunning());
                    }
                });
    }

    private void initView() {
        SleepTimerController controller = getSleepTimerController();
        if (controller.isRunning()) {
            long remainTime = controller.getRemainTime();
            long totalTime = controller.getTotalTime();
            // Elapsed fraction scaled to degrees. With a total of 600000 and 150000 remaining, the
            // fraction is 450000 / 600000 = 0.75, so the arc starts at 270 of 360.
            float start = (float) (totalTime - remainTime) / totalTime;
            start = 360 * start;
            mCircleProgress.setProgress(start, 360, remainTime);
            mCircleProgress.setListener(this);
        } else {
            onStopTimer();
        }
    }

    private void stop() {
        getSleepTimerController().stop();
        onStopTimer();
    }

    private void onStopTimer() {
        mCircleProgress.setProgress(0, 0);
        mTxtTime.setText("00:00");
        // The null check covers calls made before the options menu has been created.
        if (mSwitch != null) {
            mSwitch.setChecked(false);
        }
    }

    @Override
    public void onProgressChanged(int progress, boolean bytouch) {
        // A value of 359 or more counts as a finished circle. Unchecking a checked switch here
        // fires its listener, which calls stop() and so also stops the controller.
        if (progress >= 359) {
            onStopTimer();
        }
    }

    Handler mHandler = new Handler();
    Runnable mRunnableTimer = new Runnable() {
        @Override
        public void run() {
            // After a stop the label keeps the 00:00 set by onStopTimer, but the task still
            // reposts itself every second.
            if (getSleepTimerController().isRunning()) {
                mTxtTime.setText(DateUtils.getMinuteTimeFormat(getSleepTimerController().getRemainTime()));
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private SleepTimerController getSleepTimerController() {
        return SleepTimerController.getInstance();
    }
}
