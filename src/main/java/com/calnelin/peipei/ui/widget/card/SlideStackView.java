/*
 * Shows users from a list on two stacked card views that are reused rather than recreated. bind
 * fills the top card from the user at position and the card behind from position+1, hiding a card
 * that has no user. Touches move and tilt the top card. On release, a horizontal drag beyond a
 * quarter of the width advances position through vanish; otherwise the card snaps back, and a
 * touch that barely moved counts as a click. The listener hears onCardVanish for the user who
 * left, then onShow for the new top user when there is one.
 */
package com.calnelin.peipei.ui.widget.card;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.model.User;

import java.util.List;

/**
 * A stack of user cards (avatar and nickname). The top card follows a drag; let go past a quarter
 * of the width, or swiped by swipeLeft/swipeRight, it vanishes to that side and the next card
 * shows. A tap on the top card is an item click.
 */
public class SlideStackView extends FrameLayout {

    public interface CardSwitchListener {
        void onShow(int position);

        void onCardVanish(int position, int type);

        void onItemClick(View cardView, int position);
    }

    public static final int VANISH_LEFT = 0;
    public static final int VANISH_RIGHT = 1;

    /** [0] the card behind, [1] the top card */
    private final FrameLayout[] cards = new FrameLayout[2];
    private final SimpleDraweeView[] avatars = new SimpleDraweeView[2];
    private final TextView[] names = new TextView[2];
    /**
     * Movement below this many px on both axes counts as a tap when the finger lifts.
     */
    private final int touchSlop;
    private CardSwitchListener listener;
    private List<User> data;
    private int position;
    private float downX;
    private float downY;

    public SlideStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Index 0 is added first, so it is drawn below index 1, which makes cards[1] the top card.
        for (int i = 0; i < 2; i++) {
            cards[i] = new FrameLayout(context);
            cards[i].setBackgroundColor(Color.WHITE);
            avatars[i] = new SimpleDraweeView(context);
            cards[i].addView(avatars[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            names[i] = new TextView(context);
            names[i].setTextSize(20);
            names[i].setTextColor(Color.WHITE);
            names[i].setBackgroundColor(0x99000000);
            names[i].setPadding(24, 16, 24, 16);
            cards[i].addView(names[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            addView(cards[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Only the top card listens for touches; the card behind cannot be dragged.
        cards[1].setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onCardTouch(event);
            }
        });
        // With no data yet, both cards are hidden.
        bind();
    }

    public void setCardSwitchListener(CardSwitchListener listener) {
        this.listener = listener;
    }

    /** Shows these users from the first; the list is kept, and addData appends to it. */
    public void setData(List<User> users) {
        data = users;
        position = 0;
        bind();
        // An empty list hides both cards, and onShow is not called.
        if (listener != null && !data.isEmpty()) {
            listener.onShow(0);
        }
    }

    public void addData(List<User> users) {
        // setData must come first, since data is null until then. Rebinding shows a newly added
        // user behind the top card, or on top if the stack had run out, and no onShow is called in
        // either case.
        data.addAll(users);
        bind();
    }

    public void swipeLeft() {
        vanish(VANISH_LEFT);
    }

    public void swipeRight() {
        vanish(VANISH_RIGHT);
    }

    private boolean onCardTouch(MotionEvent event) {
        // Raw screen coordinates are used because the card itself moves, so coordinates relative
        // to the view would shift under the finger.
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                cards[1].setTranslationX(dx);
                cards[1].setTranslationY(dy);
                // Tilts the card one degree for every 20 px dragged: 100 px to the right gives 5
                // degrees.
                cards[1].setRotation(dx / 20);
                break;
            case MotionEvent.ACTION_UP:
                // On a view 1080 px wide, releasing more than 270 px away in either direction
                // makes the card vanish, and the sign of dx picks the side.
                if (Math.abs(dx) > getWidth() / 4f) {
                    vanish(dx > 0 ? VANISH_RIGHT : VANISH_LEFT);
                } else {
                    // bind resets translation and rotation, so the card snaps back to its place.
                    bind();
                    // A release counts as a tap only if it stayed within touchSlop of the press on
                    // both axes.
                    if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop && listener != null && hasCard(position)) {
                        listener.onItemClick(cards[1], position);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps the card back, with no vanish and no click.
                bind();
                break;
            default:
                break;
        }
        // Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
        // coming to this listener.
        return true;
    }

    private void vanish(int type) {
        // At the end of the list, swipes do nothing, so position never goes past data.size().
        if (!hasCard(position)) {
            return;
        }
        // position moves on before bind, so the user who was next becomes the top card; vanished
        // keeps the old index for the callback.
        int vanished = position++;
        bind();
        if (listener != null) {
            listener.onCardVanish(vanished, type);
            // After the last user vanishes, onShow is skipped and both cards stay hidden.
            if (hasCard(position)) {
                listener.onShow(position);
            }
        }
    }

    private boolean hasCard(int index) {
        return data != null && index < data.size();
    }

    /** The top card shows the user at position, the card behind the next one. */
    private void bind() {
        cards[1].setTranslationX(0);
        cards[1].setTranslationY(0);
        cards[1].setRotation(0);
        for (int i = 0; i < 2; i++) {
            // i = 1 (the top card) gets position and i = 0 (the card behind) gets position + 1; at
            // position 3 the top card shows user 3 and the card behind shows user 4.
            int index = position + 1 - i;
            // INVISIBLE hides the card but keeps its space in the layout.
            cards[i].setVisibility(hasCard(index) ? VISIBLE : INVISIBLE);
            if (hasCard(index)) {
                avatars[i].setImageURI(Uri.parse(AvatarUrlBuilder.build(data.get(index).avatarUrl)));
                names[i].setText(data.get(index).nickname);
            }
        }
    }
}
