/*
 * Starts the app through its launch intent as seeded user 1001, then checks that the drawer header
 * shows that user's nickname and the action bar shows the opening section's title.
 */
package com.calnelin.peipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.calnelin.peipei.style.drawer.activity.MainNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSignedInUserInDrawerHeader() {
        AppTestSupport.signIn("wx1001");
        // The intent is taken from the package manager, so the activity is created with the same
        // intent a launcher would send. setup runs create, start and resume.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainNavigationActivity.class, launch).setup().get();
        TextView nickname = activity.findViewById(R.id.nickname);
        assertEquals("晴天小熊", nickname.getText().toString());
        // The activity title is the failure message, so a mismatch shows which title was set
        // instead.
        assertTrue(activity.getTitle().toString(), "邂逅".equals(((MainNavigationActivity) activity).getSupportActionBar().getTitle()));
    }
}
