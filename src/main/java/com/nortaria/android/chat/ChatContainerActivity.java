package com.nortaria.android.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.nortaria.android.R;
import com.nortaria.android.common.Lib;
import com.nortaria.android.controller.artwork.ArtworkLoader;
import com.nortaria.android.controller.gcm.NotificationUtil;
import com.nortaria.android.controller.musicutils.MusicUtils;
import com.nortaria.android.controller.task.TaskGetChatroomBadge;
import com.nortaria.android.dao.ChatStore;
import com.nortaria.android.fragment.chat.ChatRoomContainerFragment;
import com.nortaria.android.fragment.chat.ChatRoomFragment;
import com.nortaria.android.models.chat.ChatRoom;

import java.util.ArrayList;

public class ChatContainerActivity extends AppCompatActivity {
    ViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    PagerSlidingTabStrip tabs;
    ArtworkLoader artworkLoader;
    ImageView imgArtworkBackground;
    ImageButton btnPrev, btnNext, btnPlay;
    BroadcastReceiver broadReceiver;
    public static boolean isKeyboardShow = false;
    private ChatRoom chatroom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_container);
        Drawable bg = getResources().getDrawable(R.drawable.bg_actionbar_chat);
        getSupportActionBar().setBackgroundDrawable(bg);
        getSupportActionBar().setHomeButtonEnabled(true);

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        artworkLoader = ArtworkLoader.getInstance();
        chatroom = getIntent().getExtras().getParcelable("CHATROOM");
        imgArtworkBackground = (ImageView) findViewById(R.id.imgArtworkBackground);
        getSupportActionBar().setTitle(R.string.title_chat);

        init();
        registerReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatRoomContainerFragment.isShow = true;
        NotificationUtil.cancel(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onPause() {
        ChatRoomContainerFragment.isShow = false;
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        viewPagerAdapter.clearCache();
        unRegisterReceiver();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (MusicUtils.isPlaying()) {
            inflater.inflate(R.menu.chatview_stop, menu);
        } else {
            inflater.inflate(R.menu.chatview_play, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_av_prev:
                MusicUtils.previous(this);
                break;
            case R.id.menu_av_stop:
                MusicUtils.playOrPause();
                break;
            case R.id.menu_av_next:
                MusicUtils.next(this);
                break;
            case R.id.menu_av_play:
                MusicUtils.playOrPause();
                break;
        }
        return true;
    }

    private void init() {
        final FrameLayout rootView = (FrameLayout) findViewById(R.id.viewWrapper);
        // Hide the action bar while the soft keyboard is shown
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean isshow = isSoftKeyboardShown(ChatContainerActivity.this, rootView);
                if (ChatContainerActivity.isKeyboardShow != isshow) {
                    ChatContainerActivity.isKeyboardShow = isshow;
                    FrameLayout contentView = (FrameLayout) findViewById(R.id.contentView);
                    if (isKeyboardShow) {
                        getSupportActionBar().hide();
                        contentView.setPadding(0, 0, 0, 0);
                    } else {
                        getSupportActionBar().show();
                        contentView
                                .setPadding(0, Lib.getPixelSize(ChatContainerActivity.this, 49), 0, 0);
                    }
                }
            }
        });

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabstrip);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabs.setBackgroundColor(getResources().getColor(R.color.chat_tabbar_background));
        tabs.setIndicatorColor(getResources().getColor(R.color.chat_tabbar_indicator));
        tabs.setDividerColor(getResources().getColor(R.color.chat_tabbar_divider));
        tabs.setIndicatorHeight(Lib.getPixelSize(this,
                getResources().getInteger(R.integer.tabbar_indicator_height)));
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setUnderlineHeight(Lib.getPixelSize(this,
                getResources().getInteger(R.integer.tabbar_underline_height)));
        tabs.setShouldExpand(false);
        tabs.setAllCaps(false);
        tabs.setTextSize(Lib.getPixelSize(this, 14));
        tabs.setTextColorSelected(getResources().getColor(R.color.chat_tabbar_selected));
        tabs.setTextColor(0xffcccccc);
        tabs.setBadgeBackgroundResource(R.drawable.bg_badge_chat);

        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabs.updateSelectedTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };

        viewPager.setAdapter(viewPagerAdapter);
        tabs.setViewPager(viewPager);
        tabs.setOnPageChangeListener(pageChangeListener);

        addChatRoom(chatroom);
        loadUnreadRooms(chatroom.getRoomId());
        updateBackground();

    }

    private void loadUnreadRooms(String activeRoom) {
        ChatStore store = ChatStore.getInstance();
        Cursor c = null;
        try {
            // The signed-in member's rooms with unread messages, the active one left out
            c = store.getUnreadRoomsCursor();
            if (c.moveToFirst()) {
                do {
                    ChatRoom chatRoom = store.getChatRoomFromCursor(c);
                    if (!chatRoom.getRoomId().equals(activeRoom))
                        addChatRoom(chatRoom);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null)
                c.close();
        }

        for (int i = 1; i < viewPagerAdapter.getRoomList().size(); i++) {
            ChatRoom chatRoom = viewPagerAdapter.getRoomList().get(i);
            updateBadge(chatRoom.getRoomId());
        }
    }

    private void updateBadge(final String room_id) {
        new TaskGetChatroomBadge(this, new TaskGetChatroomBadge.OnChatroomBadgeListener() {
            @Override
            public void onBadgeCaculated(int badge) {
                ArrayList<ChatRoom> list = viewPagerAdapter.getRoomList();
                for (int i = 0; i < list.size(); i++) {
                    ChatRoom room = list.get(i);
                    if (room.getRoomId().equals(room_id)) {
                        tabs.updateBadge(i, badge);
                        break;
                    }
                }
            }
        }).execute(room_id);
    }

    public void addChatRoom(ChatRoom chatRoom) {
        viewPagerAdapter.addChatRoom(chatRoom);
        tabs.notifyDataSetChanged();
        if (viewPager.getOffscreenPageLimit() < viewPagerAdapter.getCount()) {
            viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());
        }
        if (viewPagerAdapter.getCount() > 1)
            updateBadge(chatRoom.getRoomId());
    }

    private void addChatRoom(String room_id) {
        ArrayList<ChatRoom> list = viewPagerAdapter.getRoomList();
        for (int i = 0; i < list.size(); i++) {
            ChatRoom room = list.get(i);
            if (room.getRoomId().equals(room_id)) {
                if (viewPager.getCurrentItem() != i)
                    updateBadge(room_id);
                return;
            }
        }
        addChatRoom(loadChatRoom(room_id));
    }

    // A room missing from the chat store keeps no name, no group flag and no unread count
    private ChatRoom loadChatRoom(String room_id) {
        ChatRoom chatRoom = ChatStore.getInstance().getChatRoom(room_id);
        if (chatRoom == null)
            chatRoom = new ChatRoom(room_id, null, false, 0, null, null);
        return chatRoom;
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private SparseArray<Object> mPageReferenceMap = new SparseArray<Object>();
        private ArrayList<ChatRoom> chatList = new ArrayList<ChatRoom>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // The first room stays at position 0; later rooms are inserted right after it
        public void addChatRoom(ChatRoom chatRoom) {

            if (chatList.size() == 0) {
                chatList.add(chatRoom);
                add(0, ChatRoomFragment.newInstance(chatRoom));
            } else {
                chatList.add(1, chatRoom);
                add(1, ChatRoomFragment.newInstance(chatRoom));
            }
        }

        private void add(int index, Fragment f) {
            notifyDataSetChanged();
        }

        public ArrayList<ChatRoom> getRoomList() {
            return chatList;
        }

        public void clearCache() {
            mPageReferenceMap.clear();
            chatList.clear();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ChatRoom chat = chatList.get(position);
            return chat.getName();
        }

        @Override
        public Fragment getItem(int position) {
            ChatRoom chatRoom = chatList.get(position);
            return ChatRoomFragment.newInstance(chatRoom);
        }

        @Override
        public int getCount() {
            return chatList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Recreate every page on notifyDataSetChanged
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            Object obj = super.instantiateItem(viewGroup, position);
            mPageReferenceMap.put(position, obj);
            return obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPageReferenceMap.remove(position);
            super.destroyItem(container, position, object);
        }
    }

    private void updateBackground() {
        artworkLoader.load(MusicUtils.getCurrentAudioId(), -1, ArtworkLoader.ArtworkSize.LARGE, false, true, 0,
                imgArtworkBackground);
    }

    private boolean isSoftKeyboardShown(Activity activity, View containerView) {
        int decorViewHeight = activity.getWindow().getDecorView().getHeight();
        int pagerHeight = containerView.getHeight();
        return (decorViewHeight - pagerHeight) > 300;
    }

    private void registerReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.nortaria.android.music.playstatechanged");
        filter.addAction("com.nortaria.android.music.metachanged");
        filter.addAction("com.nortaria.android.message.new");
        filter.addAction("com.nortaria.android.chatroom.badge.updated");

        broadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("com.nortaria.android.music.playstatechanged")) {
                    supportInvalidateOptionsMenu();
                } else if (action.equals("com.nortaria.android.music.metachanged")) {
                    updateBackground();
                } else if (action.equals("com.nortaria.android.message.new")) {
                    String room_id = intent.getExtras().getString("room_id");
                    addChatRoom(room_id);
                } else if (action.equals("com.nortaria.android.chatroom.badge.updated")) {
                    String room_id = intent.getExtras().getString("room_id");
                    updateBadge(room_id);
                }
            }
        };
        registerReceiver(broadReceiver, filter);
    }

    private void unRegisterReceiver() {
        if (broadReceiver != null) {
            unregisterReceiver(broadReceiver);
            broadReceiver = null;
        }
    }
}
