/*
 * Shows the settings screen with its title and an empty padded layout, since setContentLines is
 * called with no lines.
 */
package com.calnelin.peipei.activity;

import android.os.Bundle;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;

public class SettingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting);
        setContentLines();
    }
}
