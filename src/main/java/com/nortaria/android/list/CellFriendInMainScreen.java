/*
 * Binds the main screen's friend rows: each JSONObject gives the friend's name, photo and current
 * or last song, and a request button asks that friend for the song through MusicShareHelper. While
 * a song's end time lies ahead and the main friend list is visible, a CircleProgress ring shows
 * how far the song has played. Otherwise a summary line shows the end time as formatted by
 * Lib.getDisplayTimeFormat. When the ring finishes, its listener switches back to the summary,
 * marks the item isended so later binds skip the ring, and runs TaskFriendsSongBadgeCount. A row
 * click opens the friend's profile.
 */
package com.nortaria.android.list;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvebex.view.CircleProgress;
import com.nortaria.android.R;
import com.nortaria.android.activity.MainActivity;
import com.nortaria.android.common.ImageLoader;
import com.nortaria.android.common.Lib;
import com.nortaria.android.helper.MusicShareHelper;
import com.nortaria.android.task.TaskFriendsSongBadgeCount;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CellFriendInMainScreen extends AbsCellWriter {

    Context context;
    ListAdapter adapter;

    public CellFriendInMainScreen(Context context, ListAdapter adapter) {
        super(context, adapter);
        this.context = context;
        this.adapter = adapter;
    }

    public boolean isClickable(int position) {
        return true;
    }

    public void onClick(AdapterView<?> parent, View convertView, int position) {
        // Header views are subtracted because the click position counts them and adapter items do
        // not.
        final JSONObject json = adapter.getItem(position - ((ListView)parent).getHeaderViewsCount());

        try {

            final long fri_id = json.getLong("fri_id");

            Lib.showUserInfo(context, fri_id);


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public boolean onLongClick(AdapterView<?> parent, View convertView,
                               int position) {
        return false;
    }

    public void display(AdapterView<?> parent, int position, View convertView) {
        final ListCellWrapper wrapper = (ListCellWrapper) convertView.getTag();
        final JSONObject json = adapter.getItem(position);
        try {
            final long fri_id = json.getLong("fri_id");
            final String fri_name = json.getString("fri_name");
            String fri_photo = json.getString("fri_photo");
            final long fri_song_id = json.getLong("fri_song_id");
            final String fri_song_title = json.getString("fri_song_title");
            final String fri_song_artist = json.getString("fri_song_artist");
            final String fri_song_end = json.getString("fri_song_end");
            final long fri_song_duration = json.getLong("fri_song_duration");

            wrapper.getTitleView().setText(fri_name);


            if (!fri_photo.equals("")) {
                ImageLoader.loadRounded(context, fri_photo, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
            } else {
                ImageLoader.loadRounded(context, Lib.getUserDefaultProfilePhoto(context, true), wrapper.getPicView());
            }

            // An empty song title hides the subtitle. setSelected(true) on the visible subtitle
            // lets a marquee TextView scroll long artist and title text.
            if (fri_song_title.equals("")) {
                wrapper.getSubTitleView().setVisibility(View.GONE);

            } else {
                wrapper.getSubTitleView().setVisibility(View.VISIBLE);
                wrapper.getSubTitleView().setText(fri_song_artist + " - " + fri_song_title);
                wrapper.getSubTitleView().setSelected(true);

            }


            // With no end time the row is fully reset, with a blank summary, the ring hidden at
            // zero and its listener removed, because the recycled view may still hold another
            // friend's ring.
            if (fri_song_end == null || fri_song_end.equals("")) {
                wrapper.getSummaryView().setVisibility(View.VISIBLE);
                wrapper.getSummaryView().setText("");
                wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
                wrapper.getCircleProgress().setProgress(0, 0L);
                wrapper.getCircleProgress().setListener(null);

            } else {
                Date endTime = Lib.dateParse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", fri_song_end);
                // The ring runs only while the end time is in the future, the main friend list is
                // on screen, and a finished ring has not already marked this item isended.
                if (endTime.getTime() > (new Date()).getTime() && isViewActive() && !json.has("isended")) {
                    wrapper.getSummaryView().setVisibility(View.GONE);
                    wrapper.getFrameLayoutGroup().setVisibility(View.VISIBLE);
                    // s_position is the time played so far in ms, and pos is that share of a full
                    // circle in degrees. For a 200000 ms song ending 50000 ms from now, s_position
                    // is 150000 and pos is 270.
                    long s_position = fri_song_duration - (endTime.getTime() - (new Date()).getTime());
                    float pos = ((float) s_position / (float) fri_song_duration) * 360;
                    // The ring starts only for a position inside one turn with more than 500 ms
                    // left. A song whose end is further away than its duration gives a negative
                    // pos and falls to the summary.
                    if (pos >= 0 && pos < 360 && fri_song_duration - s_position > 500) {
                        // The old listener is cleared before setProgress, so the callback bound
                        // for the row this view showed last is detached while the new progress is
                        // set.
                        wrapper.getCircleProgress().setListener(null);
                        wrapper.getCircleProgress().setProgress(pos, 360, fri_song_duration - s_position);

                        wrapper.getCircleProgress().setListener(new CircleProgress.CircleProgressListener() {

                            @Override
                            public void onProgressChanged(int duration, boolean fromUser) {
                                // The visibility check makes the switch happen only once: after
                                // the frame is hidden, further out-of-range values are ignored.
                                if ((duration >= 360 || duration < 0) && wrapper.getFrameLayoutGroup().getVisibility() == View.VISIBLE) {
                                    wrapper.getSummaryView().setVisibility(View.VISIBLE);
                                    wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
                                    try {
                                        json.put("isended", true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }


                                    TaskFriendsSongBadgeCount.getInstance(adapter.getContext()).run();

                                    wrapper.getSummaryView().setText(Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", fri_song_end));

                                }

                            }
                        });

                    } else {
                        // Too little time is left or the position lies outside the circle, so the
                        // row shows the end time and drops the listener.
                        wrapper.getSummaryView().setVisibility(View.VISIBLE);
                        wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
                        wrapper.getSummaryView().setText(Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", fri_song_end));
                        wrapper.getCircleProgress().setListener(null);
                    }


                } else {

                    // The song is over, the list is hidden or the ring has already finished, so
                    // the row gets the same summary display.
                    wrapper.getSummaryView().setVisibility(View.VISIBLE);
                    wrapper.getFrameLayoutGroup().setVisibility(View.GONE);
                    wrapper.getSummaryView().setText(Lib.getDisplayTimeFormat(adapter.getContext(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", fri_song_end));
                    wrapper.getCircleProgress().setListener(null);
                }

            }


            wrapper.getButton1().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The context must be an Activity for this cast.
                    Lib.setLogEvent((Activity) context, "/home/friends", "request>click", null);
                    MusicShareHelper.getInstance(context).request(fri_id, fri_name, fri_song_id, fri_song_title, fri_song_artist, true);
                }

            });



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public int getLayoutResource(int position) {
        return R.layout.row_friend_in_main;
    }


    @Override
    public void refreshSection() {
    }

    @Override
    public int getSectionCount() {
        return 0;
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearSection() {
    }


    Handler mHandler = new Handler();

    private boolean isViewActive() {
        // Reads static flags on MainActivity, so the result depends on that activity's current
        // state rather than on this adapter.
        return (MainActivity.isFriendListVisible && MainActivity.isVisible);
    }


}
