/*
 * Robolectric tests of the encounters card stack shown at app start, run against the test server
 * that serves 12 users a batch. Each test signs in a fresh random user, so the server holds no
 * earlier likes and the guides have never been shown. It opens the main screen and then drives the
 * main looper by hand with runFor, because the matching animation and the network answers arrive
 * as delayed tasks. drag and topNickname work on child 1 of the slide stack view, which is the top
 * card. follows reads the server's follow list back to check what the likes recorded. The last
 * test counts one user's list calls in the request log to bound the retries.
 */
package com.calnelin.peipei;

import static com.calnelin.peipei.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calnelin.peipei.AppTestSupport.Answer;
import com.calnelin.peipei.activity.ProfileActivity;
import com.calnelin.peipei.api.FollowListCallback;
import com.calnelin.peipei.model.Follow;
import com.calnelin.peipei.style.drawer.activity.MainNavigationActivity;
import com.calnelin.peipei.ui.widget.card.SlideStackView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Encounters, the first screen of the app's start, against the backend stand-in (12 users a batch).
 */
@RunWith(RobolectricTestRunner.class)
public class EncountersTest {

    /**
     * Moves the main looper's clock forward in 100 ms steps and sleeps 5 ms of real time between
     * steps, so background threads get a chance to post their results. Time is rounded up to whole
     * steps: 250 runs the steps at 0, 100 and 200, and 0 runs none.
     */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The app started for a new user, past the matching animation (at least 3.5 s of it). */
    private static MainNavigationActivity startWithCards() throws InterruptedException {
        // A random sign-in code gives a new user with no history, which is what the guide and
        // first-card asserts need.
        AppTestSupport.signIn("enc-" + UUID.randomUUID());
        long start = SystemClock.uptimeMillis();
        MainNavigationActivity main = AppTestSupport.openMain();
        View loading = main.findViewById(R.id.load_anim_lay);
        // Waits for the loading layout to leave VISIBLE, capped at 10 s of looper uptime so that a
        // load that never ends fails on the asserts instead of looping forever.
        while (loading.getVisibility() == View.VISIBLE && SystemClock.uptimeMillis() - start < 10000) {
            runFor(100);
        }
        // Uptime only advances through idleFor, so this checks that the loading lasted at least
        // 3.5 s of looper time.
        assertTrue(SystemClock.uptimeMillis() - start >= 3500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.slide_card_lay).getVisibility());
        return main;
    }

    private static String topNickname(MainNavigationActivity main) {
        // In the stack view, child 1 is the top card, and in that card child 1 is the nickname
        // text.
        ViewGroup top = (ViewGroup) ((ViewGroup) main.findViewById(R.id.slide_stack_view)).getChildAt(1);
        return ((TextView) top.getChildAt(1)).getText().toString();
    }

    private static void drag(MainNavigationActivity main, float dx) {
        View top = ((ViewGroup) main.findViewById(R.id.slide_stack_view)).getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp and the same y, so the gesture is a pure horizontal
        // move by dx; a dx of 0 is a tap.
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 200, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200 + dx, 200, 0));
        top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200 + dx, 200, 0));
        // Runs the tasks the gesture posted, such as opening a guide popup, before the caller
        // inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow latestPopup() {
        // The application's most recently shown popup; comparing it with assertSame tells whether
        // a newer one has appeared since.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<Follow> follows() {
        // The callback fills the Answer on success or failure, and value() hands back what it got;
        // request(1, 10) asks for page 1 with 10 entries.
        Answer<List<Follow>> answer = new Answer<>();
        new FollowListCallback() {
            public void onSuccess(List<Follow> v) { answer.ok(v); }
            public void onError(String e) { answer.fail(e); }
        }.request(1, 10);
        return answer.value();
    }

    @Test
    public void likesByRightSwipeAndButtonWithTheGuidesShownOnce() throws Exception {
        MainNavigationActivity main = startWithCards();
        // The first card of a new user's batch is user 1001.
        assertEquals("晴天小熊", topNickname(main));
        // A 300 px right drag likes the top card, and because it is the first like, the like guide
        // opens.
        drag(main, 300);
        PopupWindow likeGuide = latestPopup();
        assertEquals(main.getString(R.string.right_guide_desc),
                ((TextView) likeGuide.getContentView().findViewById(R.id.guide_desc)).getText().toString());
        likeGuide.dismiss();
        // A like by button must not open the like guide a second time.
        main.findViewById(R.id.card_right_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame("the like guide shows once", likeGuide, latestPopup());
        // A left drag dislikes the card and opens the dislike guide.
        drag(main, -300);
        assertEquals(main.getString(R.string.left_guide_desc),
                ((TextView) latestPopup().getContentView().findViewById(R.id.guide_desc)).getText().toString());
        // Likes reach the server asynchronously. The list is newest first, so the button like of
        // 1002 comes before the swipe like of 1001.
        await(() -> follows().size() == 2);
        assertEquals(1002, follows().get(0).uid);
        assertEquals(1001, follows().get(1).uid);

        PopupWindow dislikeGuide = latestPopup();
        // A new main screen for the same user; runFor(4500) gets past the animation of at least
        // 3.5 s before swiping.
        MainNavigationActivity again = AppTestSupport.openMain();
        runFor(4500);
        drag(again, 300);
        drag(again, -300);
        // Neither guide opens on the new screen, so the once-only rule outlives the activity.
        assertSame("not again after a restart", dislikeGuide, latestPopup());
    }

    @Test
    public void cardTapAndMiddleButtonOpenTheTopUsersProfile() throws Exception {
        MainNavigationActivity main = startWithCards();
        // A drag of 0 is a tap on the top card, which opens user 1001's profile.
        drag(main, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1001, profile.getIntExtra("user_id", 0));
        // The left button dislikes 1001, so the middle button then opens the profile of the new
        // top card, 1002.
        main.findViewById(R.id.card_left_btn).performClick();
        main.findViewById(R.id.card_mid_btn).performClick();
        assertEquals(1002, shadowOf(main).getNextStartedActivity().getIntExtra("user_id", 0));
    }

    @Test
    public void nextBatchIsAppendedWhenTenOrFewerCardsAreLeft() throws Exception {
        MainNavigationActivity main = startWithCards();
        // Two dislikes leave 10 of the 12 cards, which is what triggers the next batch;
        // runFor(1000) lets that batch arrive.
        for (int i = 0; i < 2; i++) {
            main.findViewById(R.id.card_left_btn).performClick();
        }
        runFor(1000);
        // Ten more dislikes use up the whole first batch of 12, leaving the first card of the
        // appended batch on top.
        for (int i = 2; i < 12; i++) {
            main.findViewById(R.id.card_left_btn).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the 13th card: user 1013", "一只鱼", topNickname(main));
    }

    /** The users list calls this user made. */
    private static int mine(List<String> requests, String token) {
        // Matches on "/users/list " plus the token, so calls made by other tests' users in the
        // shared log are not counted.
        int count = 0;
        for (String request : requests) {
            if (request.startsWith("/users/list " + token)) count++;
        }
        return count;
    }

    @Test
    public void aFailingUsersListIsAskedAgainAtMostThreeTimes() throws Exception {
        String token = AppTestSupport.signIn("enc-" + UUID.randomUUID()).token;
        // Every request now gets a code 500 answer; the returned list records each request as it
        // arrives.
        List<String> requests = AppTestSupport.answerAll("{\"code\":500,\"msg\":\"busy\"}");
        MainNavigationActivity main = AppTestSupport.openMain();
        runFor(600);
        // Four calls means the first call plus three retries.
        await(() -> mine(requests, token) >= 4);
        // About 2 s more of looper time, with real sleeps between steps, gives a fifth call the
        // chance to appear if it were going to.
        for (int i = 0; i < 20; i++) {
            runFor(100);
            Thread.sleep(20);
        }
        // Puts the normal server back before the asserts, so a failing assert still leaves later
        // tests a working server.
        AppTestSupport.startServer();
        assertEquals(4, mine(requests, token));
        // After the last retry fails, the loading layout stays shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.load_anim_lay).getVisibility());
    }
}
