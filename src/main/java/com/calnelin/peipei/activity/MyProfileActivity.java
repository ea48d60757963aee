/*
 * Builds the screen from the session user. setContentLines lays out text lines for nickname,
 * signature, sex and birthday, and an avatar image is then inserted above them.
 */
package com.calnelin.peipei.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

/**
 * The signed-in user's own profile.
 */
public class MyProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_profile);
        User user = UserSession.getCurrentUser();
        // A sex value of 0 shows the female string; every other value shows the male string.
        LinearLayout layout = setContentLines(user.nickname, user.signature,
                getString(user.sex == 0 ? R.string.sex_female : R.string.sex_male), user.birthday);
        SimpleDraweeView avatar = new SimpleDraweeView(this);
        // Converts 96 dp to pixels; for example, density 3.0 gives a 288 px square.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        // Index 0 places the avatar before the first text line.
        layout.addView(avatar, 0, new LinearLayout.LayoutParams(size, size));
        avatar.setImageURI(Uri.parse(AvatarUrlBuilder.build(user.avatarUrl)));
    }
}
