/*
 * Tests IMessageHelper's send and receive paths through the IM SDK. signInBoth signs the app in as
 * A and signs a second SDK client in as B, whose received messages collect in receivedByB. Each
 * test sends in one direction, runs the main looper with idle so the delivery callbacks run, and
 * then checks what B received and what MessageDao stored for session B. outgoing builds A's
 * messages with msgType 0 to 4 for text, image, voice, location and sticker. fromB builds B's
 * messages, packing B's profile and media info as Gson JSON into the user data that the app
 * parses.
 */
package com.calnelin.peipei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.im.IMCoreHelper;
import com.calnelin.peipei.im.IMessageHelper;
import com.calnelin.peipei.im.model.IMUserData;
import com.calnelin.peipei.im.model.IMUserInfo;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.ForegroundTracker;
import com.calnelin.peipei.util.UserSession;
import com.yuntongxun.ecsdk.ECChatManager;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECMessage;
import com.yuntongxun.ecsdk.ECMessageBody;
import com.yuntongxun.ecsdk.im.ECImageMessageBody;
import com.yuntongxun.ecsdk.im.ECTextMessageBody;
import com.yuntongxun.ecsdk.im.ECVoiceMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app signed in as A (1010) through IMCoreHelper, and a second client of the IM stand-in signed
 * in as B (1011).
 */
@RunWith(RobolectricTestRunner.class)
public class IMessageHelperTest {
    /**
     * B's uid is the recipient and session of every outgoing message and the sender of every
     * incoming one.
     */
    private static final int B = 1011;
    /**
     * Filled in delivery order by the listener set in signInBoth; the asserts pair it by index
     * with the stored rows.
     */
    private final List<ECMessage> receivedByB = new ArrayList<>();
    private ECChatManager bChat;

    @Before
    public void signInBoth() {
        signInA(1010);
        // B signs in on its own SDK client, and bChat is the chat manager B sends with.
        bChat = ECDevice.login(String.valueOf(B));
        bChat.setOnChatReceiveListener(AppTestSupport.receiveInto(receivedByB));
    }

    private static void signInA(int uid) {
        User a = new User();
        a.uid = uid;
        a.nickname = "A" + uid;
        // The current user has to be set before the IM login, because outgoing and fromB read its
        // uid from the session.
        UserSession.setCurrentUser(a);
        IMCoreHelper.login(String.valueOf(uid));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static IMessage outgoing(int msgType) {
        // Marks the message as sent and already read, going from the current user to B in session
        // B.
        IMessage m = new IMessage();
        m.msgType = msgType;
        m.createTime = System.currentTimeMillis();
        m.sender = String.valueOf(UserSession.getCurrentUser().uid);
        m.recipients = String.valueOf(B);
        m.sessionId = String.valueOf(B);
        m.isRead = true;
        m.isSend = true;
        return m;
    }

    private static File file(String name, String content) throws Exception {
        // Written to the app's cache directory, the file serves as the local media for an upload
        // or as the remote side of a download.
        File file = new File(UserSession.getContext().getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void eachKindSentReachesBAndIsStoredAsSent() throws Exception {
        IMessage text = outgoing(0);
        text.content = "你好[微笑]";
        // With true the message is sent; the unsent test below shows that false only stores it.
        IMessageHelper.sendMessage(text, true);
        IMessage image = outgoing(1);
        image.localPath = file("p.jpg", "jpeg").getPath();
        image.fileName = "p.jpg";
        image.imgW = 640;
        image.imgH = 480;
        IMessageHelper.sendImageMessage(image, true);
        IMessage voice = outgoing(2);
        voice.localPath = file("v.amr", "amr").getPath();
        voice.duration = 3;
        voice.fileSize = 3;
        IMessageHelper.sendVoiceMessage(voice, true);
        IMessage location = outgoing(3);
        location.latitude = 39.9;
        location.longitude = 116.4;
        location.address = "北京市";
        IMessageHelper.sendLocationMessage(location, true);
        IMessage sticker = outgoing(4);
        sticker.stickerPackId = 1;
        sticker.stickerId = 2;
        sticker.stickerUri = "https://img.dating.example/sticker/1/2.png";
        IMessageHelper.sendStickerMessage(sticker, true);
        idle();

        // All five kinds arrive at B, in the order they were sent.
        assertEquals(5, receivedByB.size());
        assertEquals("你好[微笑]", ((ECTextMessageBody) receivedByB.get(0).getBody()).getMessage());
        assertEquals(ECMessage.Type.IMAGE, receivedByB.get(1).getType());
        IMUserData userData = new Gson().fromJson(receivedByB.get(3).getUserData(), IMUserData.class);
        assertEquals("msgType://Location", userData.msgType);
        assertEquals(1010, userData.userInfo.uid);
        // Reads up to 20 messages of session B from offset 0, in the same order they were sent.
        List<IMessage> stored = MessageDao.queryMessages(B, 20, 0);
        assertEquals(5, stored.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(receivedByB.get(i).getMsgId(), stored.get(i).msgId);
            // Each stored row keeps the SDK id that B saw, and its status is stored as the ordinal
            // of SUCCESS.
            assertEquals(ECMessage.MessageStatus.SUCCESS.ordinal(), stored.get(i).status);
        }
    }

    @Test
    public void unsentMessageIsStoredAsFailedAndNotSent() {
        IMessage text = outgoing(0);
        text.content = "hello";
        // Stored but not sent: the row still gets an msgId, and its status is FAILED.
        IMessageHelper.sendMessage(text, false);
        idle();
        assertTrue(receivedByB.isEmpty());
        IMessage stored = MessageDao.queryMessages(B, 20, 0).get(0);
        assertNotNull(stored.msgId);
        assertEquals(ECMessage.MessageStatus.FAILED.ordinal(), stored.status);
    }

    /** A message from B as B's app writes it: B's profile in the user data. */
    private ECMessage fromB(ECMessage.Type type, ECMessageBody body, String msgType, int profileUid) {
        ECMessage m = ECMessage.createECMessage(type);
        m.setForm(String.valueOf(B));
        m.setTo(String.valueOf(UserSession.getCurrentUser().uid));
        // An incoming message's session is the receiver's uid, which is A's uid here.
        m.setSessionId(m.getTo());
        m.setMsgTime(System.currentTimeMillis());
        m.setBody(body);
        IMUserData userData = new IMUserData();
        userData.msgType = msgType;
        userData.userInfo = new IMUserInfo();
        userData.userInfo.uid = profileUid;
        userData.userInfo.nickname = "B";
        // One map serves as both the image info and the voice info: 640 by 480, not a gif,
        // duration 4, file size 3.
        Map<String, String> info = new HashMap<>();
        info.put("img_w", "640");
        info.put("img_h", "480");
        info.put("is_gif", "0");
        info.put("duration", "4");
        info.put("fileSize", "3");
        userData.imageInfo = info;
        userData.voiceIndo = info;
        m.setUserData(new Gson().toJson(userData));
        return m;
    }

    private ECMessage sendFromB(ECMessage message) {
        // The send callback is ignored; the tests check delivery through A's store instead.
        bChat.sendMessage(message, (error, m) -> { });
        return message;
    }

    private static ECImageMessageBody imageBody(File file) {
        ECImageMessageBody body = new ECImageMessageBody();
        body.setFileName(file.getName());
        body.setFileExt("jpg");
        body.setLocalUrl(file.getPath());
        return body;
    }

    @Test
    public void eachKindFromBIsStoredWithItsFieldsAndMediaDownloaded() throws Exception {
        sendFromB(fromB(ECMessage.Type.TXT, new ECTextMessageBody("在吗"), null, 999));
        idle();
        // The profile uid 999 is not the sender's, so no contact is added under either uid.
        assertFalse("a profile that is not the sender's adds no contact", ContactDao.exists(999) || ContactDao.exists(B));
        sendFromB(fromB(ECMessage.Type.IMAGE, imageBody(file("b.jpg", "jpeg-bytes")), null, B));
        sendFromB(fromB(ECMessage.Type.VOICE, new ECVoiceMessageBody(file("b.amr", "amr"), 4), null, B));
        // Location and sticker messages travel as text bodies with JSON content, and their user
        // data names the type.
        sendFromB(fromB(ECMessage.Type.TXT, new ECTextMessageBody("{\"latitude\":\"31.2\",\"longitude\":\"121.5\",\"address\":\"上海\"}"),
                "msgType://Location", B));
        sendFromB(fromB(ECMessage.Type.TXT, new ECTextMessageBody("{\"stickerPackId\":\"3\",\"stickerId\":\"9\",\"uri\":\"u\",\"animatedUri\":\"a\",\"previewUri\":\"p\"}"),
                "msgType://Sticker", B));
        ECMessage notOurs = fromB(ECMessage.Type.TXT, new ECTextMessageBody("x"), null, B);
        // User data that does not parse drops the message, which is why only five of the six are
        // stored.
        notOurs.setUserData("not json of the user data");
        sendFromB(notOurs);
        idle();

        List<IMessage> stored = MessageDao.queryMessages(B, 20, 0);
        assertEquals("the message without user data is dropped", 5, stored.size());
        assertEquals("在吗", stored.get(0).content);
        assertTrue(ContactDao.exists(B));
        IMessage image = stored.get(1);
        assertEquals(1, image.msgType);
        assertEquals(640, image.imgW);
        // The local file holds the bytes written on B's side, which shows the image was
        // downloaded.
        assertEquals("jpeg-bytes", new String(Files.readAllBytes(new File(image.localPath).toPath())));
        IMessage voice = stored.get(2);
        assertEquals(2, voice.msgType);
        assertEquals(4, voice.duration);
        assertTrue(new File(voice.localPath).exists());
        assertEquals(3, stored.get(3).msgType);
        assertEquals(121.5, stored.get(3).longitude, 0.0001);
        assertEquals("上海", stored.get(3).address);
        assertEquals(4, stored.get(4).msgType);
        assertEquals(9, stored.get(4).stickerId);
        assertEquals(3, stored.get(4).stickerPackId);
    }

    @Test
    public void messagesWaitingWhileSignedOutArriveAtSignIn() {
        int other = 1012;
        ECMessage waiting = fromB(ECMessage.Type.TXT, new ECTextMessageBody("早上好"), null, B);
        // Addressed to 1012, who is not signed in, so the message waits with the IM service.
        waiting.setTo(String.valueOf(other));
        sendFromB(waiting);
        idle();
        // Signing in as 1012 delivers the waiting message, and it is stored under session B.
        signInA(other);
        idle();
        assertEquals("早上好", MessageDao.queryMessages(B, 20, 0).get(0).content);
    }

    @Test
    public void notifiesWhileAScreenIsInFrontUnlessTheSendersChatIsOpen() {
        NotificationManager manager = (NotificationManager) UserSession.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-null current page counts as a resumed screen; the notification title is the
        // sender's nickname "B".
        UserSession.setCurrentPage("a resumed screen");
        try {
            sendFromB(fromB(ECMessage.Type.TXT, new ECTextMessageBody("见面吗"), null, B));
            idle();
            assertEquals("B", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
            // Coming to the foreground clears the notifications shown so far.
            ForegroundTracker.getInstance().onForeground();
            assertEquals(0, shadowOf(manager).size());
            // While B's chat is open, a message from B posts no notification.
            UserSession.currentChatUserId = B;
            sendFromB(fromB(ECMessage.Type.TXT, new ECTextMessageBody("在吗"), null, B));
            idle();
            assertEquals(0, shadowOf(manager).size());
        } finally {
            // Resets the page and the open chat to none (-1), so the state does not leak into
            // other tests.
            UserSession.setCurrentPage(null);
            UserSession.currentChatUserId = -1;
        }
    }

    @Test
    public void failedDownloadIsTriedThreeTimesInAll() throws Exception {
        // The remote URL is a file URI, so deleting that file makes every download attempt fail.
        File remote = remoteOf(sendFromB(fromB(ECMessage.Type.IMAGE, imageBody(file("r.jpg", "third")), null, B)));
        assertTrue(remote.delete());
        shadowOf(Looper.getMainLooper()).runOneTask(); // sent, and handed to A, who starts the download
        shadowOf(Looper.getMainLooper()).runOneTask(); // 1st attempt fails
        shadowOf(Looper.getMainLooper()).runOneTask(); // 2nd attempt fails
        // The file is put back before the third attempt, so that attempt succeeds.
        Files.write(remote.toPath(), "third".getBytes());
        idle();
        assertTrue("the 3rd attempt downloads", new File(MessageDao.queryMessages(B, 20, 0).get(0).localPath).exists());

        remote = remoteOf(sendFromB(fromB(ECMessage.Type.IMAGE, imageBody(file("s.jpg", "fourth")), null, B)));
        assertTrue(remote.delete());
        // idle runs all three attempts while the file is missing; once it is restored, no fourth
        // attempt fetches it.
        idle();
        Files.write(remote.toPath(), "fourth".getBytes());
        idle();
        assertFalse("no 4th attempt", new File(MessageDao.queryMessages(B, 20, 0).get(1).localPath).exists());
    }

    private static File remoteOf(ECMessage sent) {
        return new File(URI.create(((ECImageMessageBody) sent.getBody()).getRemoteUrl()));
    }
}
