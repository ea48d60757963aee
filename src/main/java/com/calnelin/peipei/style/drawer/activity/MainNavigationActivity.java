/*
 * Runs the main screen as a navigation drawer: a menu tap either swaps a new fragment instance
 * into the content frame or starts a separate activity, and the drawer then closes. onCreate
 * installs this layout and calls setupDrawer. setupDrawer links the toolbar toggle, registers this
 * activity as the menu listener, and fills the drawer header from the current user in UserSession.
 * It also puts the card fragment on screen unless a fragment was restored. Back closes an open
 * drawer before falling through to the parent's handling, and pause and resume are reported to the
 * analytics agent.
 */
package com.calnelin.peipei.style.drawer.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.peipei.R;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.activity.AboutActivity;
import com.calnelin.peipei.activity.MainActivity;
import com.calnelin.peipei.activity.MyProfileActivity;
import com.calnelin.peipei.activity.SettingActivity;
import com.calnelin.peipei.fragment.ConversationFragment;
import com.calnelin.peipei.fragment.DiscoverNearbyFragment;
import com.calnelin.peipei.style.drawer.fragment.FollowFragment;
import com.calnelin.peipei.style.drawer.fragment.SlideCardFragment;
import com.calnelin.peipei.style.drawer.fragment.VisitorFragment;
import com.calnelin.peipei.util.UserSession;

public class MainNavigationActivity extends MainActivity implements NavigationView.OnNavigationItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_navigation);
        // The inherited mainContent field is nulled right after setContentView has replaced
        // whatever content view the parent's onCreate may have set.
        mainContent = null;
        Toolbar toolbar = getToolbar();
        // Must follow setContentView, because setupDrawer looks up drawer_layout, nav_view and
        // flContent in this layout.
        setupDrawer(toolbar);
    }

    /**
     * 取代当前fragment
     */
    public void replaceFragment(Class fragmentClass) {
        Fragment fragment = null;
        try {
            // newInstance needs a public no-argument constructor. Any failure here or in the
            // transaction is printed and swallowed, which leaves the fragment already in flContent
            // on screen.
            fragment = (Fragment) fragmentClass.newInstance();
            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace removes whatever sits in flContent. No back stack entry is added, so Back
            // does not return to the previous section.
            fragmentManager.beginTransaction().replace(R.id.flContent, fragment).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        // Five ids swap fragments and two start activities. An id matching none of them changes
        // nothing, but the drawer still closes below.
        if (id == R.id.nav_encounters) {
            replaceFragment(SlideCardFragment.class);
        } else if (id == R.id.nav_nearby) {
            replaceFragment(DiscoverNearbyFragment.class);
        } else if (id == R.id.nav_message) {
            replaceFragment(ConversationFragment.class);
        } else if (id == R.id.nav_visitors) {
            replaceFragment(VisitorFragment.class);
        } else if (id == R.id.nav_follow) {
            replaceFragment(FollowFragment.class);
        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true reports the item as handled, so the NavigationView marks it as selected.
        return true;
    }

    /**
     * setup slide drawer and navigation view
     *
     * @param toolbar Toolbar
     */
    public void setupDrawer(Toolbar toolbar) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle turns the toolbar's navigation icon into the drawer's open and close control.
        // syncState then matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //set user profile
        View header = navigationView.getHeaderView(0);

        //default screen home page, unless the saved state brought back the section shown before
        if (getSupportFragmentManager().findFragmentById(R.id.flContent) == null) {
            // After a configuration change the FragmentManager re-adds the fragment that was shown
            // before, so only a fresh start installs the card screen here.
            replaceFragment(SlideCardFragment.class);
        }

        //my profile click
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the header opens the user's own profile and closes the drawer, so it is
                // closed when the user comes back.
                Intent intent = new Intent(MainNavigationActivity.this, MyProfileActivity.class);
                startActivity(intent);

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            }
        });

        SimpleDraweeView imageView = (SimpleDraweeView) header.findViewById(R.id.head_portrait);
        TextView name = (TextView) header.findViewById(R.id.nickname);
        TextView sig = (TextView) header.findViewById(R.id.sig);

        // Each of these lines calls UserSession.getCurrentUser() again and dereferences the
        // result, so a signed-in user must exist before this activity is created.
        imageView.setImageURI(Uri.parse(AvatarUrlBuilder.build(UserSession.getCurrentUser().avatarUrl)));
        name.setText(UserSession.getCurrentUser().nickname);
        sig.setText(UserSession.getCurrentUser().signature);

        // A null or empty signature is replaced with a fixed placeholder text.
        if(TextUtils.isEmpty(UserSession.getCurrentUser().signature)) sig.setText("这个人很懒，什么也没留下！");
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // While the drawer is open, Back only closes it and stays on this screen.
        if(drawer.isDrawerOpen(GravityCompat.START)){
            drawer.closeDrawer(GravityCompat.START);
        }else{
            super.onBackPressed();
        }
    }



    @Override
    protected void onPause()
    {
        super.onPause();
        // The pause and resume reports are paired, so the analytics agent can time each visit to
        // this activity.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
