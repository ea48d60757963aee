/*
 * Shows another user's profile from the local contacts table, looked up by the user_id extra. A
 * missing extra yields -1. When no contact matches, only the id line is shown; otherwise nickname
 * and birthday follow it.
 */
package com.calnelin.peipei.activity;

import android.os.Bundle;

import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.im.model.Contact;

/**
 * A user's profile: what the phone knows of the user_id it is handed.
 */
public class ProfileActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.profile);
        int uid = getIntent().getIntExtra("user_id", -1);
        Contact contact = ContactDao.get(uid);
        if (contact != null) {
            setContentLines(getString(R.string.profile_uid, uid), contact.nickname, contact.birthday);
        } else {
            setContentLines(getString(R.string.profile_uid, uid));
        }
    }
}
