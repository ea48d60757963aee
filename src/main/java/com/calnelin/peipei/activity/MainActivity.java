package com.calnelin.peipei.activity;

import android.os.Bundle;
import android.view.View;

import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.im.IMCoreHelper;
import com.calnelin.peipei.util.UserSession;

/**
 * Base of the main screen: connects the signed-in user to the IM service.
 */
public class MainActivity extends BaseActivity {
    protected View mainContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMCoreHelper.login(String.valueOf(UserSession.getCurrentUser().uid));
    }
}
