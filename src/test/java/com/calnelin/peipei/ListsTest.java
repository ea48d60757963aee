/*
 * Tests the visitors and follow sections opened from the drawer. The data is seeded through the
 * same API requests the app uses, and row counts are read from the list adapter. The tests check
 * paging when the list is scrolled to its end, a refresh that starts while a next-page answer is
 * still queued, the empty text, and the error toast when no server answers. page looks views up
 * inside the fragment currently in flContent, so its results follow whichever section was selected
 * last.
 */
package com.calnelin.peipei;

import static com.calnelin.peipei.AppTestSupport.await;
import static com.calnelin.peipei.AppTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnelin.peipei.AppTestSupport.Answer;
import com.calnelin.peipei.api.LoveAddRequest;
import com.calnelin.peipei.api.VisitorAddRequest;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.style.drawer.activity.MainNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Visitors (20 a page) and Follow (10 a page) from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private static View page(MainNavigationActivity main, int id) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent).getView().findViewById(id);
    }

    private static int rows(MainNavigationActivity main) {
        return ((RecyclerView) page(main, R.id.recyclerview)).getAdapter().getItemCount();
    }

    private static void scrollToEnd(MainNavigationActivity main) {
        RecyclerView list = (RecyclerView) page(main, R.id.recyclerview);
        // Jumping to the top first makes each call a fresh move onto the last row, which is what
        // asks for the next page.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        list.scrollToPosition(rows(main) - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls to refresh while the next page's answer, asked for by scrolling to the end, waits on the main looper. */
    private static void refreshWhileNextPageIsPending(MainNavigationActivity main) throws InterruptedException {
        scrollToEnd(main);
        // Polls for up to 500 × 10 ms of real time until the next page's answer is queued on the
        // main looper, then waits 300 ms more. The refresh then begins while that answer is still
        // unhandled.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) page(main, R.id.swiperefresh);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.flContent)).onRefresh();
        await(() -> !refresh.isRefreshing());
    }

    /** Seeded users 1001.. visit uid, each signed in in turn. */
    private static void visitedByOthers(int count, int uid) {
        // Signs in as each seeded user wx1001 onward in turn and records a visit to uid, waiting
        // for the answer before the next sign-in.
        for (int i = 0; i < count; i++) {
            AppTestSupport.signIn("wx" + (1001 + i));
            Answer<Integer> done = new Answer<>();
            new VisitorAddRequest() {
                public void onSuccess(Integer v) { done.ok(v); }
            }.addVisitor(uid);
            done.value();
        }
    }

    @Test
    public void visitorsPageByTwentyAndRefreshReplaces() throws InterruptedException {
        String code = "list-" + UUID.randomUUID();
        User me = AppTestSupport.signIn(code);
        // 25 visits make one full page of 20 plus 5 more; signing in with the same code again
        // makes this user current.
        visitedByOthers(25, me.uid);
        AppTestSupport.signIn(code);
        MainNavigationActivity main = AppTestSupport.openMain();
        select(main, R.id.nav_visitors);
        await(() -> rows(main) == 20);
        assertEquals(View.GONE, page(main, R.id.progressBar).getVisibility());
        refreshWhileNextPageIsPending(main);
        // The late next-page answer must not add rows to the refreshed list.
        assertEquals(20, rows(main));
        scrollToEnd(main);
        await(() -> rows(main) == 25);
        RecyclerView list = (RecyclerView) page(main, R.id.recyclerview);
        Set<String> names = new HashSet<>();
        // Scrolling to each row binds its view holder. 25 distinct nicknames show that no row
        // repeats across the two pages.
        for (int i = 0; i < 25; i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            names.add(((android.widget.TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.nickname)).getText().toString());
        }
        assertEquals(25, names.size());
    }

    @Test
    public void noVisitorsShowsTheEmptyText() {
        AppTestSupport.signIn("list-" + UUID.randomUUID());
        MainNavigationActivity main = AppTestSupport.openMain();
        select(main, R.id.nav_visitors);
        await(() -> page(main, R.id.not_visitors_data).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(main));
    }

    @Test
    public void followShowsTheLikedUsersTenAPage() throws InterruptedException {
        AppTestSupport.signIn("list-" + UUID.randomUUID());
        // Likes users 1001 to 1012, which is twelve: one page of 10 plus 2.
        for (int uid = 1001; uid <= 1012; uid++) {
            Answer<Integer> done = new Answer<>();
            new LoveAddRequest() {
                public void onSuccess(Integer v) { done.ok(v); }
            }.addLove(uid);
            done.value();
        }
        MainNavigationActivity main = AppTestSupport.openMain();
        select(main, R.id.nav_follow);
        await(() -> rows(main) == 10);
        refreshWhileNextPageIsPending(main);
        assertEquals(10, rows(main));
        scrollToEnd(main);
        await(() -> rows(main) == 12);
        assertEquals(View.GONE, page(main, R.id.no_support_data).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorAndStopsTheSpinner() {
        AppTestSupport.signIn("list-" + UUID.randomUUID());
        // Points the app's server property at a local address where every request fails.
        System.setProperty("peipei.server", "http://127.0.0.1:9");
        MainNavigationActivity main = AppTestSupport.openMain();
        select(main, R.id.nav_visitors);
        await(() -> main.getString(R.string.network_requests_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((SwipeRefreshLayout) page(main, R.id.swiperefresh)).isRefreshing());
        assertEquals(View.GONE, page(main, R.id.progressBar).getVisibility());
        select(main, R.id.nav_follow);
        // The follow section's failure raises a second toast.
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.GONE, page(main, R.id.progressBar).getVisibility());
        // Puts the normal server back for later tests.
        AppTestSupport.startServer();
    }
}
