package com.calnelin.peipei.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.activity.base.BaseActivity;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.db.dao.MessageDao;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.manager.ChatMessageManager;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.util.UserSession;

/**
 * The call screen for the partner in its extras. A caller under the membership gate with fewer
 * than 20 coins can't call: the screen ends at once with OK, so the chat offers the recharge. The
 * call record (msg_id) is marked ended when the call ends.
 */
public class VoipVoiceCallActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = UserSession.getCurrentUser();
        if (user.appModel == 1 && user.channelStatus == 0 && user.uid != 8000 && user.UType == 0
                && user.beansCoinNum < 20) {
            endCall(RESULT_OK);
            return;
        }
        setTitle(R.string.voice_call);
        setContentView(R.layout.activity_voip_voice_call);
        ((TextView) findViewById(R.id.nickname)).setText(getIntent().getStringExtra("nickname"));
        ((SimpleDraweeView) findViewById(R.id.avatar)).setImageURI(
                Uri.parse(AvatarUrlBuilder.build(getIntent().getStringExtra("face_url"))));
        findViewById(R.id.hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(RESULT_CANCELED);
            }
        });
    }

    private void endCall(int resultCode) {
        IMessage record = MessageDao.updateVoiceCallStatus(getIntent().getStringExtra("msg_id"), 1);
        if (record != null) {
            ChatMessageManager.getInstance().updateMessage(record);
        }
        setResult(resultCode);
        finish();
    }
}
