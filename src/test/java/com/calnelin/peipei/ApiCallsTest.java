/*
 * Calls each backend request class the way app code calls it. An anonymous subclass routes
 * onSuccess and onError into an Answer, the request method queues the call, and value() or error()
 * runs the main looper until one callback has fired. Before each test the session signs in with a
 * code no other test uses. Some tests switch the session to another seeded user, or point the
 * peipei.server property at a recording or unreachable server. Those tests restore the session
 * user, or call startServer, so that later calls reach the shared backend again.
 */
package com.calnelin.peipei;

import static com.calnelin.peipei.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnelin.peipei.AppTestSupport.Answer;
import com.calnelin.peipei.api.*;
import com.calnelin.peipei.model.*;
import com.calnelin.peipei.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Each backend call as a caller makes it, through the app's queue, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiCallsTest {
    /**
     * JUnit builds a new instance for every test method, so the random suffix gives each test its
     * own sign-in code.
     */
    private final String code = "api-" + UUID.randomUUID();
    private User me;

    @Before
    public void signIn() {
        // signIn also stores the user in UserSession, and the request classes send that user's
        // token. The activation and chat report test checks this token in the recorded request.
        me = AppTestSupport.signIn(code);
    }

    @Test
    public void signInWithWechatCodeThenVerifyLogin() {
        // Signing in as another code switches the session user to 1002, so verifyLogin answers
        // with that user's nickname. The final line signs in again with this test's code and
        // expects the same uid as before, so a repeated code maps to the same account.
        assertEquals(1002, AppTestSupport.signIn("wx1002").uid);
        Answer<User> a = new Answer<>();
        new VerifyLoginApi() {
            public void onSuccess(User u) { a.ok(u); }
            public void onError(String e) { a.fail(e); }
        }.verifyLogin();
        assertEquals("阿哲", a.value().nickname);
        assertEquals(me.uid, AppTestSupport.signIn(code).uid);
    }

    @Test
    public void blacklistAddListDelete() {
        for (int uid : new int[]{1003, 1004}) {
            Answer<Integer> add = new Answer<>();
            new BlacklistAddRequest() {
                public void onSuccess(Integer c) { add.ok(c); }
                public void onError(String e) { add.fail(e); }
            }.addToBlacklist(uid);
            // Each successful add answers with code 200, unboxed here so the int overload of
            // assertEquals is used.
            assertEquals(200, (int) add.value());
        }
        // The list comes back newest first: 1004 was added last and is listed first.
        assertEquals(Arrays.asList(1004, 1003), uids(blacklist()));
        Answer<Integer> delete = new Answer<>();
        new BlacklistDeleteApi() {
            public void onSuccess(Integer c) { delete.ok(c); }
            public void onError(String e) { delete.fail(e); }
        }.deleteBlacklistEntry(1004);
        // value() waits for the delete and fails the test on onError, so the list below is only
        // read after the delete has finished.
        delete.value();
        assertEquals(Arrays.asList(1003), uids(blacklist()));
    }

    /**
     * Asks for page 1 with up to 20 entries, which covers everything this test adds.
     */
    private List<Blacklist> blacklist() {
        Answer<List<Blacklist>> list = new Answer<>();
        new BlacklistApi() {
            public void onSuccess(List<Blacklist> v) { list.ok(v); }
            public void onError(String e) { list.fail(e); }
        }.fetchBlacklist(1, 20);
        return list.value();
    }

    /**
     * Keeps the list order, so the asserts check order as well as membership.
     */
    private static List<Integer> uids(List<Blacklist> list) {
        Integer[] uids = new Integer[list.size()];
        for (int i = 0; i < uids.length; i++) uids[i] = list.get(i).uid;
        return Arrays.asList(uids);
    }

    @Test
    public void datingAddThenListAndFind() {
        Answer<Integer> add = new Answer<>();
        new DatingAddRequest() {
            public void onSuccess(Integer c) { add.ok(c); }
            public void onError(String e) { add.fail(e); }
        }.addDating(1005, "一起看电影", "电影", 1767225600000L, 120, "万达影城", 116.4, 39.9);
        add.value();
        Answer<List<DatingApply>> list = new Answer<>();
        new DatingListApi() {
            public void onSuccess(List<DatingApply> v) { list.ok(v); }
            public void onError(String e) { list.fail(e); }
        }.listDating("send", 1, 10);
        DatingApply sent = list.value().get(0);
        assertEquals(1005, sent.uid);
        Answer<DatingApply> find = new Answer<>();
        new DatingFindApi() {
            public void onSuccess(DatingApply v) { find.ok(v); }
            public void onError(String e) { find.fail(e); }
        }.findDating(sent.id);
        assertEquals("万达影城", find.value().address);
        assertEquals(120, find.value().timeLength);
    }

    @Test
    public void picturesAddedGetIdsAndDeleteRemovesOne() {
        Picture first = new Picture();
        first.url = "photo/a.jpg";
        Picture second = new Picture();
        second.url = "photo/b.jpg";
        Answer<List<Picture>> add = new Answer<>();
        new PictureAddRequest() {
            public void onSuccess(List<Picture> v) { add.ok(v); }
            public void onError(String e) { add.fail(e); }
        }.addPictures(Arrays.asList(first, second));
        List<Picture> added = add.value();
        assertEquals("photo/b.jpg", added.get(1).url);
        assertTrue(added.get(0).id > 0 && added.get(1).id != added.get(0).id);
        Answer<Boolean> delete = new Answer<>();
        new PictureDeleteApi() {
            public void onSuccess(Boolean v) { delete.ok(v); }
            public void onError(String e) { delete.fail(e); }
        }.deletePicture(added.get(0).id);
        assertTrue(delete.value());
        Answer<Boolean> again = new Answer<>();
        new PictureDeleteApi() {
            public void onSuccess(Boolean v) { again.ok(v); }
            public void onError(String e) { again.fail(e); }
        }.deletePicture(added.get(0).id);
        // A second delete of the same id must end in onError; error() fails the test if onSuccess
        // fires instead.
        again.error();
    }

    @Test
    public void beansPricesOrderAndUnpaidStatus() {
        Answer<List<BeansCoinPrice>> prices = new Answer<>();
        new BeansCoinPriceApi() {
            public void onSuccess(List<BeansCoinPrice> v) { prices.ok(v); }
            public void onError(String e) { prices.fail(e); }
        }.fetchBeansCoinPrices();
        BeansCoinPrice price = prices.value().get(0);
        Answer<OrderPay> order = new Answer<>();
        new BeansOrderCreateApi() {
            public void onSuccess(OrderPay v) { order.ok(v); }
            public void onError(String e) { order.fail(e); }
        }.createBeansOrder(price.id, "wxpay");
        assertEquals(price.price, order.value().price, 0.001);
        Answer<BeansCoinPayStatus> status = new Answer<>();
        new BeansPayStatusApi() {
            public void onSuccess(BeansCoinPayStatus v) { status.ok(v); }
            public void onError(String e) { status.fail(e); }
        }.queryPayStatus(order.value().orderSn, "wxpay");
        // A new order is unpaid (payStatus 0), and the status carries the coin count of the price
        // that was bought.
        assertEquals(0, status.value().payStatus);
        assertEquals(price.beansCoinNum, status.value().beansCoinNum);
        Answer<BeansCoinPayStatus> unknown = new Answer<>();
        new BeansPayStatusApi() {
            public void onSuccess(BeansCoinPayStatus v) { unknown.ok(v); }
            public void onError(String e) { unknown.fail(e); }
        }.queryPayStatus("B-none", "alipay");
        assertTrue(unknown.error().length() > 0);
    }

    @Test
    public void memberOrderCreate() {
        Answer<OrderPay> order = new Answer<>();
        new MemberOrderCreateApi() {
            public void onSuccess(OrderPay v) { order.ok(v); }
            public void onError(String e) { order.fail(e); }
        }.createMemberOrder(1, "alipay");
        assertEquals("alipay", order.value().platform);
        assertTrue(order.value().orderSn.length() > 0);
    }

    @Test
    public void appListPagesAndDownload() {
        Answer<List<AppList>> page = new Answer<>();
        new AppListRequest() {
            public void onSuccess(List<AppList> v) { page.ok(v); }
            public void onError(String e) { page.fail(e); }
        }.fetchAppList(2, 2);
        assertEquals(2, page.value().size());
        Answer<AppDownloadResult> download = new Answer<>();
        new AppDownloadRequest() {
            public void onSuccess(AppDownloadResult v) { download.ok(v); }
            public void onError(String e) { download.fail(e); }
        }.fetchAppDownload(page.value().get(0).id);
        assertEquals(page.value().get(0).id, download.value().id);
        assertTrue(download.value().downloadUrl.endsWith(".apk"));
    }

    @Test
    public void flowerListAndStickerPackAdd() {
        Answer<List<Flower>> flowers = new Answer<>();
        new FlowerListRequest() {
            public void onSuccess(List<Flower> v) { flowers.ok(v); }
            public void onError(String e) { flowers.fail(e); }
        }.fetchFlowerList();
        assertTrue(flowers.value().get(0).name.length() > 0);
        Answer<StickerPacks> pack = new Answer<>();
        new StickerPacksRequest() {
            public void onSuccess(StickerPacks v) { pack.ok(v); }
            public void onError(String e) { pack.fail(e); }
        }.addStickerPack(2);
        assertEquals(2, pack.value().id);
        assertEquals(2, pack.value().stickers.get(0).packId);
    }

    @Test
    public void ipLocationOfThisMachine() {
        Answer<AMapIPLocation> location = new Answer<>();
        new IpLocationRequest() {
            public void onSuccess(AMapIPLocation v) { location.ok(v); }
            public void onError(String e) { location.fail(e); }
        }.fetchLocation();
        assertEquals("1", location.value().status);
        assertEquals("北京市", location.value().city);
    }

    @Test
    public void loveAndVisitorAddShowInTheLists() {
        Answer<Integer> love = new Answer<>();
        new LoveAddRequest() {
            public void onSuccess(Integer v) { love.ok(v); }
            public void onError(String e) { love.fail(e); }
        }.addLove(1006);
        love.value();
        Answer<List<Follow>> follows = new Answer<>();
        new FollowListCallback() {
            public void onSuccess(List<Follow> v) { follows.ok(v); }
            public void onError(String e) { follows.fail(e); }
        }.request(1, 10);
        assertEquals(1006, follows.value().get(0).uid);

        // Signing in as the seeded user 1007 makes the visit come from that account to me.uid.
        // setCurrentUser below switches back without a request, so the visitor list is read as
        // this test's user.
        User visitor = AppTestSupport.signIn("wx1007");
        Answer<Integer> visit = new Answer<>();
        new VisitorAddRequest() {
            public void onSuccess(Integer v) { visit.ok(v); }
            public void onError(String e) { visit.fail(e); }
        }.addVisitor(me.uid);
        visit.value();
        UserSession.setCurrentUser(me);
        Answer<List<Visitors>> visitors = new Answer<>();
        new VisitorListCallback() {
            public void onSuccess(List<Visitors> v) { visitors.ok(v); }
            public void onError(String e) { visitors.fail(e); }
        }.request(1, 20);
        assertEquals(visitor.uid, visitors.value().get(0).uid);
    }

    @Test
    public void activationAndChatReportReachTheServer() throws Exception {
        // answerAll points peipei.server at a recorder that gives this reply to every request.
        // These two calls take no callback, so the test waits until the recorder has logged two
        // requests.
        List<String> requests = AppTestSupport.answerAll("{\"code\":200,\"msg\":\"ok\"}");
        new ActivationRequest().addActivation();
        new ChatMessageApi().sendChatMessage(1008, 5, 2);
        await(() -> requests.size() == 2);
        // Points the property back at the shared backend before any assertion can fail, so a
        // failure doesn't leave later tests on the recorder.
        AppTestSupport.startServer();
        // The two calls are queued together and their arrival order isn't fixed, so the report is
        // picked by its path.
        String report = requests.get(0).startsWith("/chat/msg") ? requests.get(0) : requests.get(1);
        // Entries are "path token body", so this checks that the token header is the session token
        // and that the form body carries the three values.
        assertTrue(report, report.startsWith("/chat/msg " + me.token + " "));
        assertTrue(report, report.contains("uid=1008") && report.contains("scount=5") && report.contains("mtype=2"));
    }

    @Test
    public void serverMsgBadReplyAndNoServerReachOnError() throws Exception {
        // Deleting a uid that isn't on the blacklist must pass the server's own message through,
        // not the parser_error text.
        Answer<Integer> unknown = new Answer<>();
        new BlacklistDeleteApi() {
            public void onSuccess(Integer v) { unknown.ok(v); }
            public void onError(String e) { unknown.fail(e); }
        }.deleteBlacklistEntry(1009);
        String msg = unknown.error();
        assertTrue(msg.length() > 0 && !msg.equals(text(R.string.parser_error)));

        // A reply that isn't JSON makes the request report the parser_error string.
        AppTestSupport.answerAll("<html>busy</html>");
        Answer<List<Flower>> bad = new Answer<>();
        new FlowerListRequest() {
            public void onSuccess(List<Flower> v) { bad.ok(v); }
            public void onError(String e) { bad.fail(e); }
        }.fetchFlowerList();
        assertEquals(text(R.string.parser_error), bad.error());

        // The test expects no reply from this loopback address, so the call reports
        // network_requests_error. startServer then points the property back at the backend that is
        // already running.
        System.setProperty("peipei.server", "http://127.0.0.1:9");
        Answer<List<Flower>> none = new Answer<>();
        new FlowerListRequest() {
            public void onSuccess(List<Flower> v) { none.ok(v); }
            public void onError(String e) { none.fail(e); }
        }.fetchFlowerList();
        assertEquals(text(R.string.network_requests_error), none.error());
        AppTestSupport.startServer();
    }

    /**
     * Reads the string through the session context, so expected texts match the locale the app
     * resolves.
     */
    private static String text(int id) {
        return UserSession.getContext().getString(id);
    }
}
