/*
 * Tests the drawer-based main screen: the header texts, each drawer item swapping the fragment in
 * flContent and the title or starting an activity, the section surviving a recreate, back closing
 * the drawer, and the message and nearby sections opening a chat or a profile. Each test signs in
 * as a different seeded user. shown reads the fragment currently in flContent, and list reads the
 * recycler view inside it.
 */
package com.calnelin.peipei;

import static com.calnelin.peipei.AppTestSupport.await;
import static com.calnelin.peipei.AppTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calnelin.peipei.activity.AboutActivity;
import com.calnelin.peipei.activity.ChatActivity;
import com.calnelin.peipei.activity.MyProfileActivity;
import com.calnelin.peipei.activity.ProfileActivity;
import com.calnelin.peipei.activity.SettingActivity;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.fragment.ConversationFragment;
import com.calnelin.peipei.fragment.DiscoverNearbyFragment;
import com.calnelin.peipei.im.model.Contact;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.style.drawer.activity.MainNavigationActivity;
import com.calnelin.peipei.style.drawer.fragment.FollowFragment;
import com.calnelin.peipei.style.drawer.fragment.SlideCardFragment;
import com.calnelin.peipei.style.drawer.fragment.VisitorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    private static Fragment shown(MainNavigationActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    private static RecyclerView list(MainNavigationActivity main) {
        return shown(main).getView().findViewById(R.id.recyclerview);
    }

    @Test
    public void headerShowsPlaceholderForEmptySignature() {
        AppTestSupport.signIn("wx1002");
        MainNavigationActivity main = AppTestSupport.openMain();
        assertEquals("阿哲", ((TextView) main.findViewById(R.id.nickname)).getText().toString());
        // An empty signature shows the placeholder text, and the encounters card fragment is the
        // section shown at start.
        assertEquals("这个人很懒，什么也没留下！", ((TextView) main.findViewById(R.id.sig)).getText().toString());
        assertTrue(shown(main) instanceof SlideCardFragment);
    }

    @Test
    public void eachItemShowsItsFragmentAndTitleAndClosesTheDrawer() {
        AppTestSupport.signIn("wx1003");
        MainNavigationActivity main = AppTestSupport.openMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Each row holds a menu id, the fragment class expected in flContent, and the action bar
        // title.
        Object[][] items = {{R.id.nav_nearby, DiscoverNearbyFragment.class, "附近"},
                {R.id.nav_message, ConversationFragment.class, "消息"},
                {R.id.nav_visitors, VisitorFragment.class, "访客"},
                {R.id.nav_follow, FollowFragment.class, "关注"},
                {R.id.nav_encounters, SlideCardFragment.class, "邂逅"}};
        for (Object[] item : items) {
            select(main, (Integer) item[0]);
            assertEquals(item[1], shown(main).getClass());
            assertEquals(item[2], main.getSupportActionBar().getTitle());
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Setting and about start their own activities instead of swapping the fragment.
        select(main, R.id.nav_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        select(main, R.id.nav_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The drawer is opened without animation so the header is on screen; clicking the header
        // opens the user's own profile.
        drawer.openDrawer(GravityCompat.START, false);
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        assertEquals(MyProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recreatedScreenKeepsTheSectionShown() {
        AppTestSupport.signIn("wx1007");
        // setup runs the activity up to resumed. recreate then rebuilds it, and the visitors
        // fragment and its title must come back.
        ActivityController<MainNavigationActivity> controller = Robolectric.buildActivity(MainNavigationActivity.class).setup();
        select(controller.get(), R.id.nav_visitors);
        MainNavigationActivity main = controller.recreate().get();
        assertTrue(shown(main) instanceof VisitorFragment);
        assertEquals("访客", main.getSupportActionBar().getTitle());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() {
        AppTestSupport.signIn("wx1004");
        MainNavigationActivity main = AppTestSupport.openMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // settle lets the drawer finish closing; the activity must not be finishing.
        AppTestSupport.settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void messageListsAPartnerAfterTheirMessageAndOpensTheChat() {
        AppTestSupport.signIn("wx1005");
        MainNavigationActivity main = AppTestSupport.openMain();
        Contact contact = new Contact();
        contact.uid = 1006;
        contact.nickname = "小鹿";
        ContactDao.save(contact);
        IMessage m = new IMessage();
        m.content = "周末去爬山吗";
        m.sender = "1006";
        m.sessionId = "1006";
        m.createTime = System.currentTimeMillis();
        // isRead is left false, so the conversation row prefixes the content with a count of one
        // unread.
        MessageDao.save(m, true);
        select(main, R.id.nav_message);
        RecyclerView list = list(main);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView desc = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.desc);
        assertEquals("[1条未读] 周末去爬山吗", desc.getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the row starts the chat with the partner's uid and the nickname taken from the
        // saved contact.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1006, chat.getIntExtra("user_id", 0));
        assertEquals("小鹿", chat.getStringExtra("nickname"));
    }

    @Test
    public void nearbyListsTheServersUsersAndOpensAProfile() {
        AppTestSupport.signIn("wx1008");
        MainNavigationActivity main = AppTestSupport.openMain();
        select(main, R.id.nav_nearby);
        // Waits for the server's users, then idles so the rows are laid out and position 0 has a
        // view holder.
        await(() -> list(main).getAdapter().getItemCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        list(main).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The seeded users' uids are all above 1000.
        assertTrue(profile.getIntExtra("user_id", 0) > 1000);
    }
}
