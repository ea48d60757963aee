/*
 * Drives ChatActivity against the test backend and the IM SDK. Before each test, user 1001 signs
 * in and connects to IM as the main screen does, and a second client logs in as 1002 with a
 * listener that collects what reaches it. Each message can then be checked in three places: the
 * adapter rows on screen, the rows MessageDao stores for the session with 1002, and what B
 * actually received. setMe changes the member flag and coin count, which decide whether sending is
 * gated by a dialog. Screens started from the chat are built from the recorded intents, and their
 * results are handed back with receiveResult, as the system would route them.
 */
package com.calnelin.peipei;

import static com.calnelin.peipei.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnelin.peipei.activity.ChatActivity;
import com.calnelin.peipei.activity.MemberCenterActivity;
import com.calnelin.peipei.activity.MyBeansCoinActivity;
import com.calnelin.peipei.activity.PhotoChoserActivity;
import com.calnelin.peipei.activity.SendPhotoPreviewActivity;
import com.calnelin.peipei.activity.ShareLocationActivity;
import com.calnelin.peipei.activity.StickerStoreActivity;
import com.calnelin.peipei.activity.VoipVoiceCallActivity;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.im.IMCoreHelper;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.manager.ChatMessageManager;
import com.calnelin.peipei.manager.ImEventDispatcher;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.tools.StorageDirs;
import com.calnelin.peipei.util.UserSession;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The chat with B (1002), signed in as the seeded user 1001 and connected to IM as the main
 * screen connects it; B is a second IM client.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatActivityTest {
    /**
     * The partner's uid. It is used as the user_id extra, the IM login name and the MessageDao
     * session key.
     */
    private static final int B = 1002;
    /**
     * Filled by the proxy listener from receiveInto. JUnit makes a new instance per test, so it
     * starts empty in each test.
     */
    private final List<ECMessage> receivedByB = new ArrayList<>();
    private ECChatManager bChat;
    private User me;
    /**
     * Stays null when a test never opens the chat; close() checks for that.
     */
    private ActivityController<ChatActivity> controller;

    @Before
    public void setUp() {
        // Every media source reports a 500 ms duration with no preparation delay, so audio the
        // chat prepares is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Marks external storage as mounted so the photo and voice directories can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        me = AppTestSupport.signIn("wx1001");
        IMCoreHelper.login(String.valueOf(me.uid));
        bChat = ECDevice.login(String.valueOf(B));
        bChat.setOnChatReceiveListener(AppTestSupport.receiveInto(receivedByB));
    }

    @After
    public void close() {
        if (controller != null) {
            // Takes the opened chat through pause, stop and destroy, in that order, so its
            // shutdown code runs before the next test.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Idling after the click runs the work the click posted, such as dismissing a dialog or
     * starting a screen.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ChatActivity open() {
        // The three extras the chat reads for its partner; the nickname becomes the toolbar title.
        Intent intent = new Intent().putExtra("user_id", B).putExtra("nickname", "阿哲").putExtra("face_url", "avatar/1002.jpg");
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return controller.get();
    }

    private void setMe(boolean member, int coins) {
        me.isMember = member;
        me.beansCoinNum = coins;
        UserSession.setCurrentUser(me);
    }

    private static int rows(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.recyclerview)).getAdapter().getItemCount();
    }

    /**
     * Sets the input and clicks send, then idles so that gates, dialogs and storage triggered by
     * the send have run before the caller asserts.
     */
    private static void sendText(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_content)).setText(text);
        chat.findViewById(R.id.send_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an incoming text the way the IM SDK carries it, with userData holding the sender's
     * uid and nickname as JSON. A sender other than B is logged in as a new client just to send
     * this one message.
     */
    private void receiveFrom(int uid, String text) {
        ECMessage m = ECMessage.createECMessage(ECMessage.Type.TXT);
        m.setForm(String.valueOf(uid));
        m.setTo(String.valueOf(me.uid));
        m.setBody(new ECTextMessageBody(text));
        m.setUserData("{\"userInfo\":{\"uid\":" + uid + ",\"nickname\":\"u" + uid + "\"}}");
        (uid == B ? bChat : ECDevice.login(String.valueOf(uid))).sendMessage(m, (error, message) -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 50 stored rows of the session with B, oldest first. The indexes in the tests follow
     * send order.
     */
    private static List<IMessage> stored() {
        return MessageDao.queryMessages(B, 50, 0);
    }

    private static String text(int id) {
        return UserSession.getContext().getString(id);
    }

    @Test
    public void opensWithNewestTwentyAndPullLoadsTheRest() {
        // Twenty-five rows from B, 1 ms apart and all in the past, so their order is fixed by
        // createTime.
        long start = System.currentTimeMillis() - 100000;
        for (int i = 0; i < 25; i++) {
            IMessage m = new IMessage();
            m.content = "m" + i;
            m.sender = String.valueOf(B);
            m.sessionId = String.valueOf(B);
            m.createTime = start + i;
            MessageDao.save(m, false);
        }
        ChatActivity chat = open();
        assertEquals("阿哲", chat.getSupportActionBar().getTitle());
        // Opening shows only the newest 20 rows and marks the session read.
        assertEquals(20, rows(chat));
        assertEquals(0, MessageDao.countUnread(B));
        // these rows have no msgId: a finished download or a call-record update for another id passes them by
        ImEventDispatcher.getInstance().onDownloadComplete("other");
        IMessage record = new IMessage();
        record.msgId = "other";
        ChatMessageManager.getInstance().updateMessage(record);
        // A pull loads the 5 older rows. After scrolling to the top, row 0 is the oldest, m0.
        chat.onRefresh();
        assertEquals(25, rows(chat));
        RecyclerView list = chat.findViewById(R.id.recyclerview);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m0", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void gateMemberDialogRechargeDialogAndUnlockedChat() {
        ChatActivity chat = open();
        // The send button stays disabled while the input is blank.
        assertFalse("blank input can't be sent", chat.findViewById(R.id.send_message).isEnabled());
        // A non-member's first message is gated. The member tips dialog opens and its confirm
        // button starts MemberCenterActivity. The message still gets a row and is stored as
        // FAILED, and nothing reaches B.
        sendText(chat, "hello");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.chat_open_member_tips_tp_frmale),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(dialog.findViewById(android.R.id.button1));
        assertEquals(MemberCenterActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, rows(chat));
        assertEquals(ECMessage.MessageStatus.FAILED.ordinal(), stored().get(0).status);
        assertTrue(receivedByB.isEmpty());

        // As a member with 15 coins, the send opens the recharge dialog showing the partner's
        // nickname, and its buy button starts MyBeansCoinActivity. B still receives nothing.
        setMe(true, 15);
        sendText(chat, "hello again");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("阿哲", ((TextView) dialog.findViewById(R.id.nickname)).getText().toString());
        dialog.findViewById(R.id.buy).performClick();
        assertEquals(MyBeansCoinActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receivedByB.isEmpty());

        // Once B has written first, even a non-member with 0 coins can reply. The reply reaches B
        // and is stored as SUCCESS at index 3, after the two gated sends and the received text.
        setMe(false, 0);
        receiveFrom(B, "你好呀");
        sendText(chat, "你好");
        assertEquals(1, receivedByB.size());
        assertEquals(ECMessage.MessageStatus.SUCCESS.ordinal(), stored().get(3).status);
        RecyclerView list = chat.findViewById(R.id.recyclerview);
        // The sent row's content starts further right than the received row's, which shows the two
        // layouts are mirrored.
        assertTrue("a sent row is mirrored to the right of a received one",
                list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.content).getLeft()
                        > list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.content).getLeft());
    }

    @Test
    public void memberSendsTextStickerImageCameraPhotoLocationAndVoice() throws Exception {
        // A member with 25 coins; every send in this test is expected to reach B.
        setMe(true, 25);
        // Adding pack "1" through the store gives the emoji panel a sticker page.
        StickerStoreTestPack.addTo(open(), "1");
        ChatActivity chat = controller.get();
        // Text that contains an emoji token is stored as type 0, the first entry in the type list
        // below.
        sendText(chat, "嗨[微笑]");

        chat.findViewById(R.id.send_emojicon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup pager = chat.findViewById(R.id.viewpager);
        // Of the pager's children, only those whose class is exactly GridView are sticker grids
        // (the emoji grid is found by position in the emoji test). Clicking the first sticker
        // sends a type 4 message.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getClass() == GridView.class) {
                GridView stickers = (GridView) pager.getChildAt(i);
                stickers.getAdapter().getView(0, null, stickers).performClick();
            }
        }

        // Writes an image into the photo directory so the chooser has one entry to check.
        File photo = new File(StorageDirs.getPhotoDir(), "pic.png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAADCAIAAAA2iEnWAAAAEElEQVR4nGP4z8AARAwoFABE0AX7pM/egAAAAABJRU5ErkJggg=="));
        chat.findViewById(R.id.send_image).performClick();
        Activity chooser = Robolectric.buildActivity(PhotoChoserActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView photos = chooser.findViewById(R.id.photo_list);
        photos.setItemChecked(0, true);
        chooser.findViewById(R.id.send).performClick();
        // Hands the chooser's result back as the system would. Sending the image finishes later,
        // so the test waits for the third stored row.
        shadowOf(chat).receiveResult(new Intent(chat, PhotoChoserActivity.class), Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        await(() -> stored().size() == 3);

        chat.findViewById(R.id.send_camera_img).performClick();
        // The chat asks the camera to write to the EXTRA_OUTPUT Uri. The test copies the image
        // there itself, returns RESULT_OK with no data, and then drives the preview screen the
        // chat opens.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(photo.toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
        Activity previewScreen = Robolectric.buildActivity(SendPhotoPreviewActivity.class, preview).setup().get();
        previewScreen.findViewById(R.id.send).performClick();
        shadowOf(chat).receiveResult(preview, Activity.RESULT_OK, shadowOf(previewScreen).getResultIntent());
        await(() -> stored().size() == 4);

        chat.findViewById(R.id.send_location).performClick();
        Activity location = Robolectric.buildActivity(ShareLocationActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The location screen's send button only becomes enabled once a location is known, so the
        // test waits for that before sending.
        await(() -> location.findViewById(R.id.send).isEnabled());
        location.findViewById(R.id.send).performClick();
        shadowOf(chat).receiveResult(new Intent(chat, ShareLocationActivity.class), Activity.RESULT_OK, shadowOf(location).getResultIntent());

        View holdSpeak = chat.findViewById(R.id.hold_speak);
        holdSpeak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Recording starts on touch down. The test fills the file the chat chose, read from its
        // voiceFilePath field, and then holds for about 2.3 s, which the stored duration shows as
        // 2.
        Files.write(new File((String) ReflectionHelpers.getField(chat, "voiceFilePath")).toPath(), "amr".getBytes());
        Thread.sleep(2300);
        holdSpeak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        List<IMessage> sent = stored();
        int[] kinds = new int[sent.size()];
        for (int i = 0; i < kinds.length; i++) kinds[i] = sent.get(i).msgType;
        // Types in send order: text 0, sticker 4, chosen image 1, camera image 1, location 3,
        // voice 2.
        assertEquals("[0, 4, 1, 1, 3, 2]", java.util.Arrays.toString(kinds));
        assertEquals(6, rows(chat));
        assertEquals(6, receivedByB.size());
        assertEquals(2, sent.get(5).duration);
        assertEquals("北京市", sent.get(4).address);
        // The chosen image's row records the image file's pixel height.
        assertEquals(3, sent.get(2).imgH);
    }

    /** A recorder whose stop fails, as a device's does after a very short tap. */
    @Implements(MediaRecorder.class)
    public static class StopFailsRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // Makes every stop() throw, so the chat's error path on release is the one that runs.
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = StopFailsRecorder.class)
    public void aTapWhoseStopFailsStillReleasesTheRecorder() {
        setMe(true, 25);
        View holdSpeak = open().findViewById(R.id.hold_speak);
        holdSpeak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The recorder is read between touch down and touch up, so the same instance's state can
        // be checked after the failed stop.
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "mediaRecorder");
        holdSpeak.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // The failed stop must still leave the recorder released, with no voice message stored.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ((ShadowMediaRecorder) Shadow.extract(recorder)).getState());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void partnersMessageAppearsOthersAreOnlyStored() {
        ChatActivity chat = open();
        // B's message adds a row and is read at once because its chat is open. A message from 1003
        // adds no row and is stored with an unread count of 1.
        receiveFrom(B, "在吗");
        assertEquals(1, rows(chat));
        assertEquals("the received sound", "message_received", chat.getResources().getResourceEntryName(2131165192));
        assertEquals(0, MessageDao.countUnread(B));
        receiveFrom(1003, "hi");
        assertEquals(1, rows(chat));
        assertEquals(1, MessageDao.countUnread(1003));
    }

    @Test
    public void stickerStoreAddsAndRemovesTabs() {
        ChatActivity chat = open();
        RecyclerView tabs = chat.findViewById(R.id.emojicon_tab_layout);
        // Only one tab exists before a pack is added. Adding pack 2 adds a tab, and tapping the
        // pack in the store and confirming the dialog removes that tab again.
        assertEquals(1, tabs.getAdapter().getItemCount());
        Activity store = StickerStoreTestPack.addTo(chat, "2");
        assertEquals(2, tabs.getAdapter().getItemCount());
        ((ListView) store.findViewById(R.id.pack_list)).performItemClick(null, 0, 0);
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        assertEquals(1, tabs.getAdapter().getItemCount());
    }

    /** The sticker store opened from the chat, with a pack added by its id. */
    static final class StickerStoreTestPack {
        /**
         * Opens the store from the chat's add button, enters the pack id and adds it. The add
         * finishes later, so the method waits until the store lists exactly one pack.
         */
        static Activity addTo(ChatActivity chat, String packId) {
            chat.findViewById(R.id.add_stickers).performClick();
            Activity store = Robolectric.buildActivity(StickerStoreActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            ((EditText) store.findViewById(R.id.pack_id)).setText(packId);
            store.findViewById(R.id.add_pack).performClick();
            await(() -> ((ListView) store.findViewById(R.id.pack_list)).getAdapter().getCount() == 1);
            return store;
        }
    }

    @Test
    public void callRecordOpensCallScreenWhoseOkOpensRecharge() {
        ChatActivity chat = open();
        // The call item stores a call record row of type 6 and starts the call screen for a
        // result, passing the record's msgId.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.voip_voice_call));
        assertEquals(6, stored().get(0).msgType);
        assertEquals(1, rows(chat));
        Intent call = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(stored().get(0).msgId, call.getStringExtra("msg_id"));
        Activity screen = Robolectric.buildActivity(VoipVoiceCallActivity.class, call).setup().get();
        // Per the test's message, the seeded user has 7 coins. The call screen finishes at once
        // and sets the record's voiceCallStatus to 1. Passing its result code back makes the chat
        // show the dialog with the buy button.
        assertTrue("under the gate with 7 coins the call ends at once", screen.isFinishing());
        assertEquals(1, stored().get(0).voiceCallStatus);
        shadowOf(chat).receiveResult(call, shadowOf(screen).getResultCode(), null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy));
    }

    @Test
    public void callItemHiddenByTheVersionRule() {
        // A channelStatus of 1 together with latestVCode equal to the app's version code hides the
        // call item; the user info item stays visible.
        me.channelStatus = 1;
        me.latestVCode = UserSession.getVersionCode();
        UserSession.setCurrentUser(me);
        ChatActivity chat = open();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.Menu menu = chat.getToolbar().getMenu();
        assertFalse(menu.findItem(R.id.voip_voice_call).isVisible());
        assertTrue(menu.findItem(R.id.open_user_info).isVisible());
    }

    @Test
    public void emojiGoesIntoTheInputAndBackClosesThePanelFirst() {
        ChatActivity chat = open();
        chat.findViewById(R.id.send_emojicon).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.emojicon_lay).getVisibility());
        GridView emoji = (GridView) ((ViewGroup) chat.findViewById(R.id.viewpager)).getChildAt(0);
        // Tapping the first emoji puts its "[微笑]" token into the input, drawn by exactly one
        // ImageSpan.
        emoji.performItemClick(null, 0, 0);
        EditText input = chat.findViewById(R.id.message_content);
        assertEquals("[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);

        // Back with the panel open only closes the panel: the chat doesn't finish and starts no
        // screen.
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, chat.findViewById(R.id.emojicon_lay).getVisibility());
        assertFalse(chat.isFinishing());
        assertNull(shadowOf(chat).getNextStartedActivity());
    }
}
