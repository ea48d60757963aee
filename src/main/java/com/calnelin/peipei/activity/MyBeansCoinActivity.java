/*
 * Shows one line with the signed-in user's coin count, formatted into beans_coin_count. Like the
 * other simple screens, it needs a user already in the session.
 */
package com.calnelin.peipei.activity;

import android.os.Bundle;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.util.UserSession;

public class MyBeansCoinActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_beans_coin);
        setContentLines(getString(R.string.beans_coin_count, UserSession.getCurrentUser().beansCoinNum));
    }
}
