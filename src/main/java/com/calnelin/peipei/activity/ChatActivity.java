/*
 * Runs a one-to-one chat screen with a single peer whose id, nickname and avatar arrive in the
 * launching intent. Stored messages are loaded from MessageDao into a list that backs a
 * RecyclerView adapter. Outgoing text, voice, image, location and sticker messages are each built
 * as an IMessage, passed through the same membership and coin gate, handed to IMessageHelper,
 * appended to that list and reported to ChatMessageApi. Incoming messages and status changes
 * arrive through ImEventDispatcher and ChatMessageManager callbacks, which are registered in
 * bindListeners and cleared in onDestroy. The input area switches between the soft keyboard, a
 * hold-to-talk voice panel and an emoji/sticker pager, all sized to a keyboard height that is
 * measured once and saved. Camera, gallery, location, preview and call results come back through
 * onActivityResult; image decoding runs on a background executor and the result is handed back
 * through uiHandler.
 */
package com.calnelin.peipei.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.umeng.analytics.MobclickAgent;
import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.adapter.EmojiconPagerAdapter;
import com.calnelin.peipei.adapter.EmojiconView;
import com.calnelin.peipei.adapter.MessageAdapter;
import com.calnelin.peipei.adapter.PagerTabAdapter;
import com.calnelin.peipei.adapter.StickerPackPagerAdapter;
import com.calnelin.peipei.api.ChatMessageApi;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.db.dao.StickerPackDao;
import com.calnelin.peipei.im.IMessageHelper;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.manager.ChatMessageManager;
import com.calnelin.peipei.manager.ImEventDispatcher;
import com.calnelin.peipei.model.Emoji;
import com.calnelin.peipei.model.Sticker;
import com.calnelin.peipei.model.StickerPacks;
import com.calnelin.peipei.ui.widget.VoiceLinearLayout;
import com.calnelin.peipei.util.BitmapUtil;
import com.calnelin.peipei.util.CacheCleaner;
import com.calnelin.peipei.tools.DensityUtil;
import com.calnelin.peipei.tools.FileNameGenerator;
import com.calnelin.peipei.tools.ForegroundHelper;
import com.calnelin.peipei.util.ForegroundTracker;
import com.calnelin.peipei.util.ImageFile;
import com.calnelin.peipei.tools.StorageDirs;
import com.calnelin.peipei.util.UserSession;
import com.calnelin.peipei.helper.toast.ToastHelper;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Acts as the listener for its own widgets and for emoji, sticker-pack, IM event and
 * message-status callbacks, so all of these arrive on this one instance.
 */
public class ChatActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TextWatcher,
        View.OnClickListener, EmojiconView.OnEmojiconClickListener, StickerPackPagerAdapter.OnStickerPackListener,
        ImEventDispatcher.OnStickerUpdateListener, ChatMessageManager.OnMessageStatusListener {

    private ImageButton sendButton;
    private ImageButton sendImageButton;
    private ImageButton sendLocationButton;
    private EditText messageInput;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MessageAdapter messageAdapter;
    private RelativeLayout rootLayout;
    private ImageButton sendCameraButton;

    private ImageButton voiceSwitchButton;
    private VoiceLinearLayout voiceLayout;
    private Button holdSpeakButton;
    /**
     * Empty view sized to the keyboard height. It is shown briefly while switching from a panel to
     * the keyboard, so the input bar keeps its position while the keyboard appears.
     */
    private View keyboardPlaceholder;
    private TextView recordingTimeText;
    private LinearLayout emojiconLayout;
    private ViewPager emojiconPager;
    private RecyclerTabLayout emojiconTabLayout;
    private ImageButton emojiconSwitchButton;
    private ImageButton addStickersButton;

    /**
     * Bound to the main looper in initData. It drives the repeating amplitude update while
     * recording.
     */
    private Handler mainHandler;
    /**
     * Created at the end of onCreate. It handles what 203, a prepared ImageFile from
     * ImageLoadTask, and what 204, a tick from the record timer.
     */
    private Handler uiHandler;
    private MediaRecorder mediaRecorder;
    /**
     * True from startRecording until stopRecording clears it. The amplitude loop stops re-posting
     * once it is false.
     */
    private boolean recording;
    /**
     * Set for each recording by createVoiceFilePath and read by sendVoiceMessage after the
     * recorder is released.
     */
    private String voiceFilePath;
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    /**
     * Incremented once per second on the Timer's thread and read on the main thread for the
     * display and the send threshold. stopRecording resets it to 0.
     */
    private int recordSeconds;
    /**
     * Height in pixels. Only values above 150 are taken as a real keyboard.
     */
    private int keyboardHeight;
    /**
     * Cleared when the finger slides off the hold button. At release it decides whether the
     * recording is sent or dropped with a "cancelled" toast.
     */
    private boolean sendOnRelease = true;
    private PagerTabAdapter tabAdapter;
    private EmojiconPagerAdapter emojiconAdapter;
    /**
     * Index 0 holds null for the built-in emoji page. The remaining entries are the stored sticker
     * packs, and the same list is given to emojiconAdapter.
     */
    private List<StickerPacks> stickerPacks;
    /**
     * Resolved from ContactDao by the peer id. getMessageCount resolves it again whenever it is
     * not positive.
     */
    private int conversationId;

    /**
     * Peer id from the "user_id" extra, or -1 when that extra is absent. It is also the recipient
     * and sessionId of every outgoing message.
     */
    private int userId;
    private String nickname;
    private String faceUrl;
    /**
     * Ordered oldest first. loadHistory inserts at index 0 and appendMessage adds at the end, and
     * each change is followed by the matching notify call on messageAdapter.
     */
    private List<IMessage> messages;
    /**
     * File Uri of the camera output, kept so that the request 103 result can find the photo
     * without reading the returned intent.
     */
    private Uri photoUri;
    /**
     * The recharge dialog currently built. It is kept in a field so that the dialog's own buttons
     * can dismiss it.
     */
    private android.support.v7.app.AlertDialog alertDialog;

    /**
     * Measures the keyboard as the display height minus the root layout height minus the status
     * bar. Example: display 1920, root 1100 and status bar 60 give 760, which is above 150, so the
     * value is saved, the listener removes itself and the panels are resized. A gap of 150 or less
     * is ignored and the listener stays registered.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            try {
                Point point = new Point();
                getWindowManager().getDefaultDisplay().getSize(point);
                int tempKeyboardHeight = point.y - rootLayout.getHeight() - getStatusBarHeight();
                if (tempKeyboardHeight > 150) {
                    keyboardHeight = tempKeyboardHeight;
                    ForegroundHelper.saveKeyboardHeight(ChatActivity.this, keyboardHeight);
                    // removeOnGlobalLayoutListener exists from API 16; earlier releases offer only
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    applyKeyboardHeight();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    long lastClickTime = 0;
    /**
     * Drives hold-to-talk. A press starts recording, a release or cancel stops it, and moves
     * decide whether the release sends. Each event first passes the storage, timing and media
     * checks, and each check toasts and returns before the action switch. Every path returns
     * false, so the button's own touch handling still runs.
     */
    private View.OnTouchListener voiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Below 10, in whatever unit StorageDirs reports, no recording starts.
                if (StorageDirs.getAvailableSpace() < 10) {
                    ToastHelper.show(R.string.memory_lack_of_space);
                    return false;
                }
                // An event within 300 ms of lastClickTime is rejected with a toast and moves
                // lastClickTime to now.
                if (System.currentTimeMillis() - lastClickTime <= 300) {
                    ToastHelper.show(R.string.click_invalid);
                    lastClickTime = System.currentTimeMillis();
                    return false;

                }
                // Voice files are written under StorageDirs, so no recording starts unless
                // external media is mounted.
                if (!StorageDirs.isMediaMounted()) {
                    ToastHelper.show(R.string.media_ejected);
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecording();
                        // Reset on each press so that every new recording starts out as a send.
                        sendOnRelease = true;
                        recordingTimeText.setTextColor(Color.RED);
                        break;
                    case MotionEvent.ACTION_UP:
                        stopRecording();
                        recordingTimeText.setTextColor(getResources().getColor(R.color.gray_text));
                        recordingTimeText.setText(R.string.voice_init_time);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The finger counts as outside when it is left of the button, at or past
                        // its width, or 60 px or more above its top. Example: with width 300, a
                        // finger at x=320 clears sendOnRelease, and sliding back to x=150, y=10
                        // sets it again.
                        if (event.getX() <= 0 || event.getY() <= -60 || event.getX() >= holdSpeakButton.getWidth()) {
                            sendOnRelease = false;
                        } else {
                            sendOnRelease = true;
                        }
                        break;
                    // Cancel is handled like release, so the current sendOnRelease still decides
                    // whether the clip is sent.
                    case MotionEvent.ACTION_CANCEL:
                        stopRecording();
                        recordingTimeText.setTextColor(getResources().getColor(R.color.gray_text));
                        recordingTimeText.setText(R.string.voice_init_time);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    };

    /**
     * Acts only while the voice or emoji panel is open. The placeholder, sized to the keyboard,
     * takes the panel's place while the keyboard appears. After 80 ms the placeholder is hidden
     * and the window returns to ADJUST_RESIZE, so the keyboard then resizes the layout itself.
     */
    private void switchToKeyboard() {
        if (voiceLayout.getVisibility() == View.VISIBLE || emojiconLayout.getVisibility() == View.VISIBLE) {
            voiceLayout.setVisibility(View.GONE);
            emojiconLayout.setVisibility(View.GONE);
            keyboardPlaceholder.setVisibility(View.VISIBLE);
            showSoftKeyboard(messageInput);
            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    keyboardPlaceholder.setVisibility(View.GONE);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    emojiconSwitchButton.setImageResource(R.drawable.stickers_selector);
                    voiceSwitchButton.setImageResource(R.drawable.voice_selector);
                }
            }, 80);
        }
    }

    /**
     * Returns the input area to its collapsed state. The window goes back to resizing for the
     * keyboard, all three height-holding views are gone and the keyboard is hidden. Focus moves to
     * the message list so that the input no longer holds it. It is called from onResume, both
     * dialogs, the back key and list drags.
     */
    private void hideAllPanels() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        keyboardPlaceholder.setVisibility(View.GONE);
        voiceLayout.setVisibility(View.GONE);
        emojiconLayout.setVisibility(View.GONE);
        hideSoftKeyboard();
        emojiconSwitchButton.setImageResource(R.drawable.stickers_selector);
        voiceSwitchButton.setImageResource(R.drawable.voice_selector);
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();
    }

    /**
     * Creates an empty file with a unique name under the photo directory, keeps its Uri in
     * photoUri and asks a camera app to write there; the result returns as request 103. A failure
     * to create the file is only logged, and the intent is still sent.
     */
    private void takePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String path = StorageDirs.getPhotoDir() + "/" + createPhotoFileName();
            File file = new File(path);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            photoUri = Uri.fromFile(file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, 103);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String createPhotoFileName() {
        return UserSession.createUniqueId() + ".jpg";
    }

    /**
     * Builds a type 0 message from the input and clears the field before running the gate. pass
     * only carries the gate's outcome into IMessageHelper.sendMessage. Whatever the gate decides,
     * the message is still appended to the list and reported to ChatMessageApi, and a failing gate
     * also opens the member or recharge dialog.
     */
    private void sendTextMessage() {
        boolean pass=false;

        IMessage iMessage = new IMessage();
        iMessage.msgType = 0;
        iMessage.content = messageInput.getText().toString();
        iMessage.createTime = System.currentTimeMillis();
        iMessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
        iMessage.recipients = String.valueOf(userId);
        iMessage.sessionId = String.valueOf(userId);
        iMessage.isRead = true;
        iMessage.isSend = true;
        messageInput.setText("");

        //check whether or not is a member
        if(UserSession.getCurrentUser().appModel==1 && UserSession.getCurrentUser().channelStatus==0 && UserSession.getCurrentUser().uid!=8000 && UserSession.getCurrentUser().UType==0){
            // Only accounts with appModel 1, channelStatus 0, UType 0 and a uid other than 8000
            // reach this check; all others pass directly. A gated user passes when the chat with
            // this peer is unlocked, or is a member with at least 20 beansCoinNum. Example: a
            // member with 15 coins and a locked chat gets the recharge dialog, while a non-member
            // whose chat is unlocked passes.
            if(UserSession.getCurrentUser().isMember || UserSession.isChatUnlocked(userId) ){
                if(UserSession.isChatUnlocked(userId) || UserSession.getCurrentUser().beansCoinNum>=20){
                    pass=true;
                }
                else{
                    showRechargeDialog();
                }
            }
            else{
                showMemberDialog();
            }
        }
        else{
            pass=true;
        }

        // The helper's long result is narrowed to int and kept as the local id. The sender profile
        // fields set below are filled afterwards, for display in the list.
        iMessage.id = (int) IMessageHelper.sendMessage(iMessage,pass);


        iMessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
        iMessage.nickname = UserSession.getCurrentUser().nickname;
        iMessage.uid = UserSession.getCurrentUser().uid;
        appendMessage(iMessage);


        //play message sending sound
        Ringtone r = RingtoneManager.getRingtone(this,Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165193"));
        r.play();

        // The count from getMessageCount is read after the send call, so it reflects the store at
        // that moment.
        new ChatMessageApi().sendChatMessage(userId,getMessageCount(),iMessage.msgType);
    }

    /**
     * Called from stopRecording after the recorder is released, so voiceFilePath names a finished
     * AMR file whose length becomes fileSize. The duration is recordSeconds, counted in whole
     * timer ticks. It follows the same gate, send, append and report steps as a text message.
     */
    private void sendVoiceMessage() {
        boolean pass=false;
        IMessage iMessage = new IMessage();
        iMessage.msgType = 2;
        iMessage.createTime = System.currentTimeMillis();
        iMessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
        iMessage.recipients = String.valueOf(userId);
        iMessage.sessionId = String.valueOf(userId);
        iMessage.isRead = true;
        iMessage.isSend = true;
        iMessage.localPath = voiceFilePath;
        iMessage.duration = recordSeconds;
        File voiceFile = new File(voiceFilePath);
        iMessage.fileSize = voiceFile.length();


        //check whether or not is a member
        if(UserSession.getCurrentUser().appModel==1 && UserSession.getCurrentUser().channelStatus==0 && UserSession.getCurrentUser().uid!=8000 && UserSession.getCurrentUser().UType==0){
            // Same gate as for text messages.
            if(UserSession.getCurrentUser().isMember || UserSession.isChatUnlocked(userId)){
                if(UserSession.isChatUnlocked(userId) || UserSession.getCurrentUser().beansCoinNum>=20){
                    pass=true;
                }
                else{
                    showRechargeDialog();
                }

            }
            else{
                showMemberDialog();
            }
        }
        else{
            pass=true;
        }


        iMessage.id = (int) IMessageHelper.sendVoiceMessage(iMessage,pass);


        iMessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
        iMessage.nickname = UserSession.getCurrentUser().nickname;
        iMessage.uid = UserSession.getCurrentUser().uid;
        appendMessage(iMessage);



        //play message sending sound
        Ringtone r = RingtoneManager.getRingtone(this,Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165184"));
        r.play();

        new ChatMessageApi().sendChatMessage(userId, getMessageCount(), iMessage.msgType);
    }

    /**
     * Closes the panels and keyboard, then shows one of two texts: sex 0 selects the first string
     * and any other value the second. The positive button opens MemberCenterActivity. Both buttons
     * dismiss the dialog, as AlertDialog buttons do by default.
     */
    private void showMemberDialog() {
        try {
            hideAllPanels();
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.tips);
            int sex = UserSession.getCurrentUser().sex;
            int tips_id=sex==0?R.string.chat_open_member_tips_tp_frmale:R.string.chat_open_member_tips_to_male;
            builder.setMessage(tips_id);
            builder.setNegativeButton(R.string.continue_singles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.open_service, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ChatActivity.this, MemberCenterActivity.class);
                    startActivity(intent);
                }
            });
            builder.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the number of stored messages in this conversation, or 0 on any failure. It
     * resolves the conversation id lazily when it is not yet positive.
     */
    private int getMessageCount(){
        int total=0;
        try{
            if (conversationId <= 0) {
                conversationId=(int)ContactDao.getConversationId(String.valueOf(userId));
            }
            total= MessageDao.countMessages(conversationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Inflates a custom layout that shows the peer's avatar, built through AvatarUrlBuilder, and
     * the peer's nickname. No AlertDialog buttons are set, so cancel and buy are wired by hand and
     * read alertDialog when clicked. It is also shown when the call screen returns RESULT_OK for
     * request 105.
     */
    private void showRechargeDialog() {
        try {
            hideAllPanels();
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            LayoutInflater inflater = LayoutInflater.from(this);
            View layoutView = inflater.inflate(R.layout.dialog_voip_beans_coin_recharge, null);
            SimpleDraweeView avatarView = (SimpleDraweeView) layoutView.findViewById(R.id.avatar);
            TextView nicknameView = (TextView) layoutView.findViewById(R.id.nickname);
            FancyButton cancelBtn = (FancyButton) layoutView.findViewById(R.id.cancel);
            FancyButton buyBtn = (FancyButton) layoutView.findViewById(R.id.buy);

            avatarView.setImageURI(Uri.parse(AvatarUrlBuilder.build(faceUrl)));
            nicknameView.setText(nickname);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            buyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChatActivity.this, MyBeansCoinActivity.class);
                    startActivity(intent);
                    alertDialog.dismiss();
                }
            });

            builder.setView(layoutView);
            alertDialog = builder.create();
            // The transparent window background leaves the inflated layout as the only visible
            // frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 3 message carrying the coordinates and address returned by ShareLocationActivity under
     * request 102. Coordinates become 0 when those extras are missing.
     */
    private void sendLocationMessage(double latitude, double longitude, String address) {
        boolean pass=false;
        IMessage iMessage = new IMessage();
        iMessage.msgType = 3;
        iMessage.createTime = System.currentTimeMillis();
        iMessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
        iMessage.recipients = String.valueOf(userId);
        iMessage.sessionId = String.valueOf(userId);
        iMessage.isRead = true;
        iMessage.isSend = true;
        iMessage.longitude = longitude;
        iMessage.latitude = latitude;
        iMessage.address = address;


        //check whether or not is a member
        if(UserSession.getCurrentUser().appModel==1 && UserSession.getCurrentUser().channelStatus==0 && UserSession.getCurrentUser().uid!=8000 && UserSession.getCurrentUser().UType==0){
            // Same gate as for text messages.
            if(UserSession.getCurrentUser().isMember || UserSession.isChatUnlocked(userId)){
                if(UserSession.isChatUnlocked(userId) || UserSession.getCurrentUser().beansCoinNum>=20){
                    pass=true;
                }
                else{
                    showRechargeDialog();
                }
            }
            else{
                showMemberDialog();
            }
        }
        else{
            pass=true;
        }


        iMessage.id = (int) IMessageHelper.sendLocationMessage(iMessage,pass);


        iMessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
        iMessage.nickname = UserSession.getCurrentUser().nickname;
        iMessage.uid = UserSession.getCurrentUser().uid;
        appendMessage(iMessage);

        //play message sending sound
        Ringtone r = RingtoneManager.getRingtone(this,Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165193"));
        r.play();


        new ChatMessageApi().sendChatMessage(userId, getMessageCount(), iMessage.msgType);
    }

    /**
     * Queries MessageDao on the calling thread, passing this conversation, 20 and the given
     * timestamp, then stops the refresh spinner. Results are inserted at the front of the list. It
     * scrolls to the bottom only when the list was empty beforehand, which is the first load, so
     * later loads keep the current position.
     */
    private void loadHistory(long timestamp) {
        List<IMessage> iMessages = MessageDao.queryMessages(conversationId, 20, timestamp);
        refreshLayout.setRefreshing(false);
        boolean needScrollToBottom = messages.size() <= 0;
        if (iMessages != null && iMessages.size() > 0) {
            messages.addAll(0, iMessages);
            messageAdapter.notifyItemRangeInserted(0, iMessages.size());
            if (needScrollToBottom) {
                scrollToBottom();
            }
        }
    }

    /**
     * A null Uri is ignored. Otherwise the preview screen is opened with request code 104.
     */
    private void openPhotoPreview(Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(this, SendPhotoPreviewActivity.class);
            intent.setData(uri);
            startActivityForResult(intent, 104);
        }
    }

    /**
     * Runs on the main thread from uiHandler what 203. Nothing is built or sent when the file no
     * longer exists, but the sending sound below still plays. Width and height come from the
     * options returned by BitmapUtil.decodeBounds.
     */
    private void sendImageMessage(ImageFile imageFile) {
        boolean pass=false;
        String filePath = imageFile.path;
        File file = new File(filePath);

        if (file.exists()) {
            IMessage imessage = new IMessage();
            imessage.msgType = 1;
            imessage.createTime = System.currentTimeMillis();
            imessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
            imessage.recipients = String.valueOf(userId);
            imessage.sessionId = String.valueOf(userId);
            imessage.isRead = true;
            imessage.isSend = true;
            imessage.fileSize = imageFile.size;
            imessage.localPath = filePath;
            imessage.fileName = new File(imageFile.path).getName();
            imessage.isGif = imageFile.isGif;

            BitmapFactory.Options options = BitmapUtil.decodeBounds(new File(filePath).getAbsolutePath());

            imessage.imgW = options.outWidth;
            imessage.imgH = options.outHeight;


            //check whether or not is a member
            if(UserSession.getCurrentUser().appModel==1 && UserSession.getCurrentUser().channelStatus==0 && UserSession.getCurrentUser().uid!=8000 && UserSession.getCurrentUser().UType==0){
                // Same gate as for text messages.
                if(UserSession.getCurrentUser().isMember || UserSession.isChatUnlocked(userId) ){
                    if(UserSession.isChatUnlocked(userId) || UserSession.getCurrentUser().beansCoinNum>=20){
                        pass=true;
                    }
                    else{
                        showRechargeDialog();
                    }

                }
                else{
                    showMemberDialog();
                }
            }
            else{
                pass=true;
            }

            imessage.id = (int) IMessageHelper.sendImageMessage(imessage,pass);


            imessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
            imessage.nickname = UserSession.getCurrentUser().nickname;
            imessage.uid = UserSession.getCurrentUser().uid;
            appendMessage(imessage);
            // The report to ChatMessageApi runs only inside the branch where the file exists.
            new ChatMessageApi().sendChatMessage(userId,getMessageCount(),imessage.msgType);
        }

        //play message sending sound
        Ringtone r = RingtoneManager.getRingtone(this,Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165193"));
        r.play();
    }

    /**
     * Type 4 message that refers to a sticker by its id, its pack and its three Uris. It is
     * reached through onStickerSelected.
     */
    private void sendStickerMessage(Sticker sticker) {
        boolean pass=false;
        IMessage imessage = new IMessage();
        imessage.msgType = 4;
        imessage.createTime = System.currentTimeMillis();
        imessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
        imessage.recipients = String.valueOf(userId);
        imessage.sessionId = String.valueOf(userId);
        imessage.isRead = true;
        imessage.isSend = true;
        imessage.stickerId = sticker.id;
        imessage.stickerPackId = sticker.packId;
        imessage.stickerUri = sticker.uri;
        imessage.stickerAnimatedUri = sticker.animatedUri;
        imessage.stickerPreviewUri = sticker.previewUri;



        //check whether or not is a member
        if(UserSession.getCurrentUser().appModel==1 && UserSession.getCurrentUser().channelStatus==0 && UserSession.getCurrentUser().uid!=8000 && UserSession.getCurrentUser().UType==0){
            // Same gate as for text messages.
            if(UserSession.getCurrentUser().isMember || UserSession.isChatUnlocked(userId) ){
                if(UserSession.isChatUnlocked(userId) || UserSession.getCurrentUser().beansCoinNum>=20){
                    pass=true;
                }
                else{
                    showRechargeDialog();
                }
            }
            else{
                showMemberDialog();
            }
        }
        else{
            pass=true;
        }


        imessage.id = (int) IMessageHelper.sendStickerMessage(imessage,pass);

        imessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
        imessage.nickname = UserSession.getCurrentUser().nickname;
        imessage.uid = UserSession.getCurrentUser().uid;
        appendMessage(imessage);
        //play message sending sound
        Ringtone r = RingtoneManager.getRingtone(this,Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165191"));
        r.play();

        new ChatMessageApi().sendChatMessage(userId,getMessageCount(),imessage.msgType);
    }

    /**
     * Every message sent or received on this screen enters the list here. It is added at the end,
     * the adapter is notified for that one position and the view scrolls to it.
     */
    private void appendMessage(IMessage iMessage) {
        messages.add(iMessage);
        messageAdapter.notifyItemInserted(messages.size() - 1);
        scrollToBottom();
    }

    /**
     * Records a call entry in the chat first, then opens the call screen for result 105 with the
     * peer's details, the outgoing flag and that entry's msgId. It is reached from the menu and
     * from a call click in the adapter.
     */
    private void startVoipCall() {
        String msgId = sendVoipCallRecord();

        Intent intent = new Intent();
        intent.setClass(this, VoipVoiceCallActivity.class);
        intent.putExtra("nickname", nickname);
        intent.putExtra("user_id", userId);
        intent.putExtra("face_url", faceUrl);
        intent.putExtra("extra_outgoing_call", true);
        intent.putExtra("msg_id", msgId);
        startActivityForResult(intent,105);
    }

    /**
     * Type 6 entry saved straight into MessageDao instead of going through IMessageHelper, with
     * status 0 and serverTime equal to createTime. Its msgId is generated locally, and the caller
     * passes that same id on.
     */
    private String sendVoipCallRecord() {
        IMessage iMessage = new IMessage();
        iMessage.msgType = 6;
        iMessage.createTime = System.currentTimeMillis();
        iMessage.serverTime = iMessage.createTime;
        iMessage.sender = String.valueOf(UserSession.getCurrentUser().uid);
        iMessage.recipients = String.valueOf(userId);
        iMessage.sessionId = String.valueOf(userId);
        iMessage.isRead = true;
        iMessage.isSend = true;
        iMessage.voiceCallStatus = 0;
        iMessage.msgId = UserSession.createUniqueId();

        MessageDao.save(iMessage, true);
        iMessage.faceUrl = UserSession.getCurrentUser().avatarUrl;
        iMessage.nickname = UserSession.getCurrentUser().nickname;
        iMessage.uid = UserSession.getCurrentUser().uid;
        appendMessage(iMessage);
        return iMessage.msgId;
    }

    @Override
    public void onStickerSelected(Sticker sticker) {
        //带表情的消息体
        sendStickerMessage(sticker);
    }

    /**
     * Ignores null and any pack whose id is already present; the null check also skips the emoji
     * slot at index 0. A new pack is appended, the pager is refreshed and a tab is inserted at the
     * last position, so tab and page indices stay aligned.
     */
    @Override
    public void addStickerPack(StickerPacks stickerPackInfo) {
        if (stickerPackInfo != null) {
            for (int i = 0; i < stickerPacks.size(); i++) {
                if (stickerPacks.get(i) != null && stickerPacks.get(i).id == stickerPackInfo.id) {
                    return;
                }
            }
            stickerPacks.add(stickerPackInfo);
            emojiconAdapter.notifyDataSetChanged();
            tabAdapter.notifyItemInserted(stickerPacks.size() - 1);
        }
    }

    /**
     * Removes only the first pack with that id. The pager adapter is set again instead of
     * notified, which makes the ViewPager rebuild its pages, and the tab strip is told the exact
     * index that was removed.
     */
    @Override
    public void removeStickerPack(int packId) {
        for (int i = 0; i < stickerPacks.size(); i++) {
            if (stickerPacks.get(i) != null && stickerPacks.get(i).id == packId) {
                stickerPacks.remove(i);
                emojiconPager.setAdapter(emojiconAdapter);
                tabAdapter.notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Shows only messages whose sender is this peer; others are ignored here. Each message shown
     * plays the receive sound and marks the whole conversation as read.
     */
    @Override
    public void onMessageReceived(IMessage iMessage) {
        if (iMessage.sender.equals(String.valueOf(userId))) {
            //play a sound when a message is received
            Ringtone ring= RingtoneManager.getRingtone(UserSession.getContext(),Uri.parse("android.resource://" + UserSession.getAppPackageName() + "/2131165192"));
            ring.play();

            appendMessage(iMessage);
            MessageDao.markAsRead(conversationId);
        }
    }

    /**
     * Searches the whole list, not only the visible rows, for the first message with the SDK's
     * message id. It stores the ordinal of the SDK status enum as the int status.
     */
    @Override
    public void onMessageStatusChanged(ECError error, ECMessage ecMessage) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).msgId != null && messages.get(i).msgId.equals(ecMessage.getMsgId())) {
                messages.get(i).status = ecMessage.getMsgStatus().ordinal();
                messageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Only the rows currently visible are searched (none while nothing is shown). A message outside
     * that range is not refreshed here.
     */
    @Override
    public void refreshMessageById(String id) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        for (int i = Math.max(first, 0); i <= last; i++) {
            if (messages.get(i).msgId != null && messages.get(i).msgId.equals(id)) {
                messageAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Inserts the emoji's text code with an ImageSpan covering it. The field shows the drawable
     * while getText still returns the code, and that code is what sendTextMessage sends. A cursor
     * strictly inside the text inserts there; a cursor at the end, or -1 with no selection,
     * appends. Example: in "hi" with the cursor at 2, the code is appended after "hi".
     */
    @Override
    public void insertEmoji(Emoji emoji) {
        try {
            int start = messageInput.getSelectionStart();
            Editable editable = messageInput.getEditableText();
            Drawable drawable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                drawable = getResources().getDrawable(emoji.reId, null);
            } else {
                drawable = getResources().getDrawable(emoji.reId);
            }
            int emojiSize = (int) getResources().getDimension(R.dimen.edittext_emoji_width_height);
            drawable.setBounds(0, 0, emojiSize, emojiSize);
            ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
            SpannableString spannableString = new SpannableString(emoji.emojiCode);
            spannableString.setSpan(imageSpan, 0, emoji.emojiCode.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (start >= 0 && start < editable.length()) {
                editable.insert(start, spannableString);
            } else {
                editable.append(spannableString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input keeps send disabled; for example, "  " trims to an empty string.
        if (messageInput.getText().toString().trim().length() > 0) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Looks only between the first and last visible positions and stops at the first msgId match.
     * The matching row's object is replaced by the given one instead of having its fields updated.
     * A null message is ignored.
     */
    @Override
    public void updateMessage(IMessage iMessage) {
        if (iMessage != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            for (int i = Math.max(first, 0); i <= last; i++) {
                if (messages.get(i).msgId != null && messages.get(i).msgId.equals(iMessage.msgId)) {
                    messages.set(i, iMessage);
                    messageAdapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Loads messages relative to the createTime of the oldest loaded message. With an empty list
     * it only stops the spinner, so pulling in an empty conversation loads nothing. The current
     * time is used only when the adapter has not been created yet.
     */
    @Override
    public void onRefresh() {
        long createTime = System.currentTimeMillis();
        if (messageAdapter != null) {
            if (messages.size() <= 0) {
                refreshLayout.setRefreshing(false);
                return;
            }
            IMessage oldestMessage = messages.get(0);
            if (oldestMessage != null) {
                createTime = oldestMessage.createTime;
            }
        }
        loadHistory(createTime);
    }

    private void findViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        sendButton = (ImageButton) findViewById(R.id.send_message);
        // Send starts disabled; afterTextChanged enables it once the input holds a non-blank
        // character.
        sendButton.setEnabled(false);
        messageInput = (EditText) findViewById(R.id.message_content);
        sendImageButton = (ImageButton) findViewById(R.id.send_image);
        sendLocationButton = (ImageButton) findViewById(R.id.send_location);
        rootLayout = (RelativeLayout) findViewById(R.id.root_view);
        sendCameraButton = (ImageButton) findViewById(R.id.send_camera_img);
        voiceSwitchButton = (ImageButton) findViewById(R.id.send_voice);
        voiceLayout = (VoiceLinearLayout) findViewById(R.id.voice_recor_lay);
        holdSpeakButton = (Button) findViewById(R.id.hold_speak);
        keyboardPlaceholder = findViewById(R.id.keyboard_height);
        recordingTimeText = (TextView) findViewById(R.id.recording_time);
        emojiconPager = (ViewPager) findViewById(R.id.viewpager);
        emojiconLayout = (LinearLayout) findViewById(R.id.emojicon_lay);
        emojiconSwitchButton = (ImageButton) findViewById(R.id.send_emojicon);
        emojiconTabLayout = (RecyclerTabLayout) findViewById(R.id.emojicon_tab_layout);
        addStickersButton = (ImageButton) findViewById(R.id.add_stickers);
    }

    /**
     * Runs before initData, so layoutListener is registered before applyKeyboardHeight can remove
     * it. ImEventDispatcher receives this activity through setListener and ChatMessageManager
     * through addListener, and onDestroy undoes both.
     */
    private void bindListeners() {
        sendButton.setOnClickListener(this);
        messageInput.addTextChangedListener(this);
        refreshLayout.setOnRefreshListener(this);
        ImEventDispatcher.getInstance().setListener(this);
        sendImageButton.setOnClickListener(this);
        sendLocationButton.setOnClickListener(this);
        sendCameraButton.setOnClickListener(this);
        voiceSwitchButton.setOnClickListener(this);
        holdSpeakButton.setOnTouchListener(voiceTouchListener);
        emojiconSwitchButton.setOnClickListener(this);
        addStickersButton.setOnClickListener(this);
        ChatMessageManager.getInstance().addListener(this);

        // Dragging the message list closes every panel and the keyboard. Returning false leaves
        // the list free to scroll.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        if (voiceLayout.getVisibility() == View.VISIBLE || keyboardPlaceholder.getVisibility() == View.VISIBLE ||
                                emojiconLayout.getVisibility() == View.VISIBLE) {
                            hideAllPanels();
                        }
                        hideSoftKeyboard();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // Touching the input replaces any open panel with the keyboard and, 200 ms later, scrolls
        // to the newest message. Returning false lets the EditText still take focus and place the
        // cursor.
        messageInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        switchToKeyboard();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollToBottom();
                            }
                        }, 200);
                        break;
                }
                return false;
            }
        });
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Order matters: conversationId must be known before marking messages read and loading
     * history, and the saved keyboard height is applied before any panel opens. The list and
     * adapter exist before loadHistory runs, so getLastMessageTime sees an empty list and returns
     * 0. Any exception skips the remaining steps and is only logged.
     */
    private void initData() {
        try {
            userId = getIntent().getIntExtra("user_id", -1);
            nickname = getIntent().getStringExtra("nickname");
            faceUrl = getIntent().getStringExtra("face_url");
            conversationId=(int)ContactDao.getConversationId(String.valueOf(userId));
            keyboardHeight = ForegroundHelper.getKeyboardHeight(this);
            // When a height above 150 was saved earlier, this also removes layoutListener, so
            // measuring continues only until one valid value has been saved.
            applyKeyboardHeight();
            mainHandler = new Handler(getMainLooper());
            MessageDao.markAsRead(conversationId);
            getSupportActionBar().setTitle(nickname);
            initEmojicons();
            messages = new ArrayList<>();
            messageAdapter = new MessageAdapter(messages, recyclerView, userId) {
                @Override
                public void onVoipCallClick() {
                    startVoipCall();
                }
            };
            recyclerView.setAdapter(messageAdapter);
            loadHistory(getLastMessageTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the pack list with a null first entry for the emoji page, followed by every stored
     * sticker pack. The pager, tab strip and both callbacks are then connected to this activity.
     */
    private void initEmojicons() {
        try {
            CacheCleaner.getInstance().clean();
            stickerPacks = new ArrayList<>();
            //emoji表情分类
            stickerPacks.add(null);
            List<StickerPacks> list = StickerPackDao.queryAll();
            if (list != null) {
                stickerPacks.addAll(list);
            }
            emojiconAdapter = new EmojiconPagerAdapter(stickerPacks);
            emojiconPager.setAdapter(emojiconAdapter);
            tabAdapter = new PagerTabAdapter(emojiconPager);
            emojiconTabLayout.setUpWithAdapter(tabAdapter);
            emojiconAdapter.setOnEmojiconClickListener(this);
            emojiconAdapter.setOnStickerPackListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the screen on, sets up an AMR narrowband recorder writing to a new file, and starts it
     * together with the one-second timer. If prepare or start throws, the error is only logged.
     */
    private void startRecording() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mediaRecorder = new MediaRecorder();
            recording = true;
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            voiceFilePath = createVoiceFilePath();
            mediaRecorder.setOutputFile(voiceFilePath);
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                startRecordTimer();
                // Every 50 ms while recording, the bar height is log10 of the max amplitude minus
                // 500, floored at 1, multiplied by 50 dp in pixels. Example: an amplitude of 10500
                // gives log10(10000) = 4, so the bar is 4 times 50 dp; quiet input gives log10(1)
                // = 0. Only the first run is posted to voiceLayout, and later runs go through
                // mainHandler.
                voiceLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        if (recording) {
                            int ratio = mediaRecorder.getMaxAmplitude() - 500;
                            if (ratio < 1) {
                                ratio = 1;
                            }
                            double db = Math.log10(ratio);
                            voiceLayout.setAmplitude((float) db * DensityUtil.dip2px(ChatActivity.this, 50.0F));
                            mainHandler.postDelayed(this, 50);
                        } else {
                            voiceLayout.removeCallbacks(this);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the recorder and the timer. A recording is sent only if sendOnRelease is still set and
     * more than 1 timer tick has elapsed. A 1-second hold is therefore dropped silently. The
     * recorder is released even when stop fails, as it does after a very short tap.
     */
    private void stopRecording() {
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recording = false;
            try {
                mediaRecorder.stop();
            } finally {
                mediaRecorder.release();
            }
            cancelRecordTimer();
            mediaRecorder = null;
            // Stopping at the one-minute limit from uiHandler also arrives here with sendOnRelease
            // still set, so that clip is sent.
            if (sendOnRelease) {
                if (recordSeconds > 1) {
                    sendVoiceMessage();
                }
            } else {
                ToastHelper.show(R.string.cancelled);
            }
            recordSeconds = 0;
        } catch (Exception e) {
            e.printStackTrace();
            cancelRecordTimer();
        }
    }

    /**
     * The first tick comes after 1 s and then one per second. The TimerTask runs on the Timer's
     * own thread, so it only increments recordSeconds and posts what 204 to uiHandler for the UI
     * work.
     */
    private void startRecordTimer() {
        recordTimer = new Timer();
        recordTimerTask = new TimerTask() {
            @Override
            public void run() {
                recordSeconds += 1;
                uiHandler.sendEmptyMessage(204);
            }
        };
        recordTimer.scheduleAtFixedRate(recordTimerTask, 1000, 1000);
    }

    /**
     * Both are cancelled, because Timer.cancel is what ends the Timer's thread; cancelling only
     * the task would leave that thread running.
     */
    private void cancelRecordTimer() {
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
        }
        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    // Sizes the voice, placeholder and emoji panels to the measured keyboard height
    private void applyKeyboardHeight() {
        try {
            if (keyboardHeight > 150) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                } else {
                    rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }

                LinearLayout.LayoutParams voiceParams = (LinearLayout.LayoutParams) voiceLayout.getLayoutParams();
                voiceParams.height = keyboardHeight;
                voiceLayout.setLayoutParams(voiceParams);

                LinearLayout.LayoutParams placeholderParams = (LinearLayout.LayoutParams) keyboardPlaceholder.getLayoutParams();
                placeholderParams.height = keyboardHeight;
                keyboardPlaceholder.setLayoutParams(placeholderParams);

                LinearLayout.LayoutParams emojiconParams = (LinearLayout.LayoutParams) emojiconLayout.getLayoutParams();
                emojiconParams.height = keyboardHeight;
                emojiconLayout.setLayoutParams(emojiconParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls to the last adapter position, which holds the newest message because appendMessage
     * adds at the end.
     */
    private void scrollToBottom() {
        recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Acts only when the voice panel is closed. After 80 ms the keyboard is hidden and the window
     * is set to ADJUST_NOTHING, so the closing keyboard does not resize the layout. The other
     * panel and the placeholder are hidden, and the voice panel, already sized to the keyboard,
     * takes their place.
     */
    private void showVoicePanel() {
        if (voiceLayout.getVisibility() == View.GONE) {
            voiceLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyboard();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    keyboardPlaceholder.setVisibility(View.GONE);
                    emojiconLayout.setVisibility(View.GONE);
                    voiceLayout.setVisibility(View.VISIBLE);
                    voiceSwitchButton.setImageResource(R.mipmap.ic_voice_bule);
                    emojiconSwitchButton.setImageResource(R.drawable.stickers_selector);
                    scrollToBottom();
                }
            }, 80);
        }
    }

    /**
     * Same steps as showVoicePanel, for the emoji/sticker panel. A second tap while it is open
     * does nothing; it closes through an input touch, a list drag or the back key.
     */
    private void showEmojiconPanel() {
        if (emojiconLayout.getVisibility() == View.GONE) {
            emojiconLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideSoftKeyboard();
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                    if (voiceLayout.getVisibility() == View.VISIBLE) {
                        voiceLayout.setVisibility(View.GONE);
                    }
                    if (keyboardPlaceholder.getVisibility() == View.VISIBLE) {
                        keyboardPlaceholder.setVisibility(View.GONE);
                    }
                    emojiconLayout.setVisibility(View.VISIBLE);
                    emojiconSwitchButton.setImageResource(R.mipmap.ic_stickers_blue);
                    voiceSwitchButton.setImageResource(R.drawable.voice_selector);
                    scrollToBottom();
                }
            }, 80);
        }
    }

    @Override
    public void onClick(View view) {
        // One Intent is prepared for each click and used only by the branches that start an
        // activity. Request 101 is the photo chooser and 102 is location; the sticker store is
        // started without a result.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.send_message:
                sendTextMessage();
                break;
            case R.id.send_camera_img:
                takePhoto();
                break;
            case R.id.send_emojicon:
                showEmojiconPanel();
                break;
            case R.id.send_image:
                intent.setClass(this, PhotoChoserActivity.class);
                startActivityForResult(intent, 101);
                break;
            case R.id.send_voice:
                showVoicePanel();
                break;
            case R.id.send_location:
                intent.setClass(this, ShareLocationActivity.class);
                startActivityForResult(intent, 102);
                break;
            case R.id.add_stickers:
                intent.setClass(this, StickerStoreActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.mipmap.ic_up);
        }
        findViews();
        bindListeners();
        initData();
        // Created after initData. Its senders, ImageLoadTask and the record timer, only start
        // after later user actions, so no message arrives before it exists. The no-argument
        // Handler binds to the main looper because onCreate runs on the main thread.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 203:
                        Object object = msg.obj;
                        if (object != null && object instanceof ImageFile) {
                            sendImageMessage((ImageFile) object);
                        }
                        break;
                    // Timer tick: shows the elapsed time as minutes and seconds and stops
                    // recording at one minute. Example: recordSeconds 45 shows " 0:45"; at 60,
                    // minutes becomes 1 and stopRecording runs.
                    case 204:
                        int minutes = recordSeconds / 60;
                        int seconds = recordSeconds % 60;
                        minutes = minutes % 60;
                        recordingTimeText.setText(String.format("%2d:%02d", minutes, seconds));
                        if (minutes == 1) {
                            stopRecording();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu appears when either the peer or the current user has uid 8000. When
        // channelStatus is nonzero and the user's latestVCode equals this build's version code,
        // the first menu item is hidden.
        if(userId!=8000 && UserSession.getCurrentUser().uid!=8000){
            getMenuInflater().inflate(R.menu.chat_menu, menu);
            if(UserSession.getCurrentUser().channelStatus!=0){
                if(UserSession.getCurrentUser().latestVCode==UserSession.getVersionCode()){
                    MenuItem item = menu.getItem(0);
                    item.setVisible(false);
                }
            }

        }
        return true;
    }

    /**
     * Unregisters both message callbacks and clears currentChatUserId, which onResume had set to
     * this peer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImEventDispatcher.getInstance().setListener(null);
        ChatMessageManager.getInstance().removeListener(this);
        UserSession.currentChatUserId=-1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open voice or emoji panel and consumes the key. Only when no panel
        // is open does it go on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (voiceLayout.getVisibility() == View.VISIBLE || emojiconLayout.getVisibility() == View.VISIBLE) {
                hideAllPanels();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            // Starts the same call flow as a call click in the message list.
            case R.id.voip_voice_call:
                startVoipCall();
                break;
            case R.id.open_user_info:
                intent.setClass(this, ProfileActivity.class);
                intent.putExtra("user_id", userId);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the analytics page, resets the soft input mode, hides the keyboard and placeholder,
     * stops any voice clip the adapter is playing, and clears currentChatUserId, which onResume
     * restores.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            MobclickAgent.onPageEnd(this.getClass().getName());
            MobclickAgent.onPause(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            keyboardPlaceholder.setVisibility(View.GONE);
            hideSoftKeyboard();
            if (messageAdapter != null) {
                messageAdapter.stopVoice();
            }
            UserSession.currentChatUserId = -1;
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
        // Each resume starts with the panels closed and records this peer as the open chat in
        // UserSession.
        hideAllPanels();
        UserSession.currentChatUserId = userId;
        ForegroundTracker.getInstance().onForeground();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch requires RESULT_OK. Request 101 returns a list of paths, each decoded by
        // its own ImageLoadTask on the executor. Request 102 sends a location, 103 uses the saved
        // photoUri, and 105 shows the recharge dialog.
        if (resultCode == RESULT_OK && requestCode == 101) {
            if (data != null) {
                ArrayList<String> photos = data.getStringArrayListExtra("photo_paths");
                for (int i = 0; i < photos.size(); i++) {
                    String path = photos.get(i);
                    ImageLoadTask task = new ImageLoadTask(path);
                    UserSession.getExecutor().submit(task);
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == 102) {
            //location
            if (data != null) {
                double latitude = data.getDoubleExtra("latitude", 0);
                double longitude = data.getDoubleExtra("longitude", 0);
                String address = data.getStringExtra("address");
                sendLocationMessage(latitude, longitude, address);
            }
        } else if (resultCode == RESULT_OK && requestCode == 103) {
            if (photoUri != null) {
                // Asks the media scanner to index the new photo before the preview screen opens.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, photoUri);
                sendBroadcast(mediaScanIntent);
                openPhotoPreview(photoUri);
            }
        } else if (resultCode == RESULT_OK && requestCode == 104) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // Loads the previewed file by its Uri path, through the same background path
                    // used for gallery photos.
                    ImageLoadTask task = new ImageLoadTask(uri.getPath());
                    UserSession.getExecutor().submit(task);
                }
            }
        }else if(resultCode == RESULT_OK && requestCode == 105) {
            showRechargeDialog();
        }
    }

    /**
     * Runs on UserSession's executor, off the main thread. It reads the image's MIME type from the
     * decoded bounds and prepares the file through BitmapUtil's GIF or still-image path. The
     * resulting ImageFile is posted to uiHandler as what 203, where sendImageMessage runs on the
     * main thread.
     */
    class ImageLoadTask implements Runnable {
        private String imagePath;

        public ImageLoadTask(String path) {
            imagePath = path;
        }

        @Override
        public void run() {
            File imageFile = new File(imagePath);
            BitmapFactory.Options options = BitmapUtil.decodeBounds(imageFile.getAbsolutePath());
            ImageFile image;
            if (options.outMimeType.equals("image/gif")) {
                image = BitmapUtil.prepareGif(imagePath);
            } else {
                image = BitmapUtil.prepareImage(imagePath);
            }
            Message message = Message.obtain();
            message.what = 203;
            message.obj = image;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when that
     * dimension is absent or the lookup throws, and in that case the keyboard estimate in
     * layoutListener is larger by the status bar height.
     */
    public int getStatusBarHeight() {
        try {
            int result = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The name is FileNameGenerator applied to the current time in milliseconds, plus ".amr",
     * placed in StorageDirs' voice directory. If resolving that directory throws, the bare file
     * name is returned instead.
     */
    public String createVoiceFilePath() {
        String fileName = FileNameGenerator.generate(String.valueOf(System.currentTimeMillis())) + ".amr";
        String path;
        try {
            File file;
            do {
                File storeDir = StorageDirs.getVoiceDir();
                path = new File(storeDir.getAbsolutePath(), fileName).getPath();
                file = new File(path);
            } while (file.exists() && !file.isDirectory());
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            path = fileName;
        }
        return path;
    }

    /**
     * Returns the createTime of the last entry, or 0 when the adapter is unset or empty. initData
     * calls it while the list is still empty.
     */
    public long getLastMessageTime() {
        if (messageAdapter != null) {
            if (messageAdapter.getItemCount() > 0) {
                IMessage iMessage = messages.get(messageAdapter.getItemCount() - 1);
                if (iMessage != null) {
                    return iMessage.createTime;
                }
            }
        }
        return 0;
    }
}
