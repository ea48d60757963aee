/*
 * Shows one line saying whether the signed-in user is a member, chosen by isMember. The session
 * must already hold a user, because getCurrentUser's result is used directly.
 */
package com.calnelin.peipei.activity;

import android.os.Bundle;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.util.UserSession;

public class MemberCenterActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.member_center);
        setContentLines(getString(UserSession.getCurrentUser().isMember ? R.string.member_yes : R.string.member_no));
    }
}
