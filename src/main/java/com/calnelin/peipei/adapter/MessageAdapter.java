/*
 * Turns a list of IMessage into chat rows, all built from one layout. onBindViewHolder mirrors the
 * row for sent messages, picks the avatar, and shows either the image view or the text view
 * depending on msgType. Voice rows play through one MediaPlayer held by the adapter, so starting a
 * voice message stops any other. stopVoice is public so the owner can release the player. Taps on
 * a call record go to the abstract onVoipCallClick.
 */
package com.calnelin.peipei.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.db.dao.ContactDao;
import com.calnelin.peipei.im.model.Contact;
import com.calnelin.peipei.im.model.IMessage;
import com.calnelin.peipei.util.UserSession;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.util.List;

/**
 * The rows of a chat: sent ones on the right, the partner's on the left, each as its kind shows
 * (text with emoji images, image, voice to play, location, sticker, call record) and a mark when
 * sending failed.
 */
public abstract class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {
    /**
     * The caller's list, not a copy; the caller must notify the adapter after changing it.
     */
    private final List<IMessage> messages;
    /**
     * The partner's id, used only to look up the partner's avatar.
     */
    private final int userId;
    /**
     * Cached once found. While no contact exists it stays null, so each bind tries the lookup
     * again.
     */
    private String partnerFace;
    /**
     * At most one player exists at a time; playingPath names its file, so a second tap on the same
     * message stops it.
     */
    private MediaPlayer player;
    private String playingPath;

    public MessageAdapter(List<IMessage> messages, RecyclerView recyclerView, int userId) {
        this.messages = messages;
        this.userId = userId;
    }

    /** A call record was tapped. */
    public abstract void onVoipCallClick();

    static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView avatar;
        final TextView content;
        final SimpleDraweeView image;
        final View failed;

        Holder(View view) {
            super(view);
            avatar = (SimpleDraweeView) view.findViewById(R.id.avatar);
            content = (TextView) view.findViewById(R.id.content);
            image = (SimpleDraweeView) view.findViewById(R.id.image);
            failed = view.findViewById(R.id.failed);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final IMessage message = messages.get(position);
        Context context = holder.itemView.getContext();
        // RTL mirrors the row, moving the avatar and content to the right for messages this user
        // sent.
        holder.itemView.setLayoutDirection(message.isSend ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        String face = message.isSend ? UserSession.getCurrentUser().avatarUrl : partnerFace();
        holder.avatar.setImageURI(Uri.parse(AvatarUrlBuilder.build(face)));
        // Compared with the SDK enum's ordinal, so the stored status number must follow that
        // enum's order.
        holder.failed.setVisibility(message.status == ECMessage.MessageStatus.FAILED.ordinal() ? View.VISIBLE : View.GONE);
        // Types 1 and 4 use the image view; every other type uses the text view.
        boolean isImage = message.msgType == 1 || message.msgType == 4;
        holder.image.setVisibility(isImage ? View.VISIBLE : View.GONE);
        holder.content.setVisibility(isImage ? View.GONE : View.VISIBLE);
        // Cleared because holders are recycled; otherwise a row once bound as voice or a call
        // record would keep its click listener.
        holder.content.setOnClickListener(null);
        switch (message.msgType) {
            case 0:
                // Emoji images are sized to the edit-text emoji dimension.
                holder.content.setText(EmojiconView.emojify(context, message.content,
                        (int) context.getResources().getDimension(R.dimen.edittext_emoji_width_height)));
                break;
            case 1:
                // Uses the local copy while its file still exists, otherwise fileUrl;
                // String.valueOf keeps Uri.parse from receiving null.
                boolean local = message.localPath != null && new File(message.localPath).exists();
                holder.image.setImageURI(local ? Uri.fromFile(new File(message.localPath)) : Uri.parse(String.valueOf(message.fileUrl)));
                break;
            case 2:
                holder.content.setText(context.getString(R.string.voice_message, message.duration));
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // localPath is read when the tap happens; a null path only stops current
                        // playback.
                        playVoice(message.localPath);
                    }
                });
                break;
            case 3:
                holder.content.setText(context.getString(R.string.location_message, message.address));
                break;
            case 4:
                holder.image.setImageURI(Uri.parse(String.valueOf(message.stickerUri)));
                break;
            case 6:
                // voiceCallStatus 0 shows calling; any other value shows ended.
                holder.content.setText(message.voiceCallStatus == 0 ? R.string.voice_call_calling : R.string.voice_call_ended);
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onVoipCallClick();
                    }
                });
                break;
            // Type 5, and any value outside 0 to 4 and 6, lands here.
            default:
                holder.content.setText(R.string.unknown_message);
                break;
        }
    }

    /** The partner's avatar, read from the contacts once they are known. */
    private String partnerFace() {
        if (partnerFace == null) {
            Contact contact = ContactDao.get(userId);
            partnerFace = contact != null ? contact.faceUrl : null;
        }
        return partnerFace;
    }

    /** Plays the voice file; a tap on the one playing stops it. */
    private void playVoice(String path) {
        // Checked before stopVoice, which clears playingPath.
        boolean same = path != null && path.equals(playingPath);
        stopVoice();
        // A tap on the file already playing only stops it, and so does a null path.
        if (same || path == null) {
            return;
        }
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resetting on completion makes the next tap on that message play it again
                    // instead of being taken as a stop.
                    stopVoice();
                }
            });
            // prepare blocks the calling thread until the file is ready.
            player.prepare();
            player.start();
            // Set only after start succeeds, so a failed start never marks the path as playing.
            playingPath = path;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as a missing or unreadable file, releases the partly set-up
            // player.
            stopVoice();
        }
    }

    /** Stops the voice message that is playing, if any. */
    public void stopVoice() {
        if (player != null) {
            // A released player cannot be reused, so the field is cleared and the next play builds
            // a new one.
            player.release();
            player = null;
        }
        playingPath = null;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
