/*
 * Routes an incoming link to a screen and then closes. Logged-out users are sent to the splash
 * screen. For logged-in users, an http or https VIEW intent is matched on its path segments:
 * "/notification/manage/friend" opens home in friend-manage mode, "/notification/newsfeed/77"
 * opens feed item "77", and "/notification/user/42" opens user 42's info. Any other link just
 * closes the activity.
 */
package com.nortaria.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.nortaria.android.controller.member.User;
import com.nortaria.android.utils.NaviUtils;

import java.util.List;

public class ShareSchemeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!User.isLogin()) {
            NaviUtils.showSplash(this);
        } else {
            Uri data = getIntent().getData();
            String scheme = data.getScheme();

            // Only web links opened with ACTION_VIEW are routed; other schemes or actions fall
            // through to finish.
            if((scheme.equals("http") || scheme.equals("https")) && Intent.ACTION_VIEW.equals(getIntent().getAction())){
                List<String> params = data.getPathSegments();
                if(params.size() == 3 && params.get(0).equals("notification") && params.get(1).equals("manage") && params.get(2).equals("friend")){
                    // 인기 매니저 친구추천
                    NaviUtils.showHome(this, NaviUtils.HomeInitMode.FRIEND_MANAGE);

                }else if(params.size() >= 3 && params.get(0).equals("notification") && params.get(1).equals("newsfeed")){
                    // 뉴스피드 자세히보기
                    String feedId = params.get(2);
                    NaviUtils.showNewsFeedViewer(this, feedId, 0);

                }else if(params.size() == 3 && params.get(0).equals("notification") && params.get(1).equals("user")){
                    // 사용자 간단히 정보보기
                    long userId = Long.parseLong(params.get(2));
                    NaviUtils.showUserInfo(this, userId);
                }
            }
            // Runs whether or not a route matched, so this activity never stays on screen for a
            // logged-in user.
            finish();
        }
    }
}
