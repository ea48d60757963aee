/*
 * Shows the about screen as two text lines: the app name, and the version string filled with the
 * session's version code. BaseActivity.setContentLines lays them out.
 */
package com.calnelin.peipei.activity;

import android.os.Bundle;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.util.UserSession;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);
        setContentLines(getString(R.string.app_name), getString(R.string.version, UserSession.getVersionCode()));
    }
}
