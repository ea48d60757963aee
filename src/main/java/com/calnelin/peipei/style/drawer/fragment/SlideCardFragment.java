/*
 * Drives the matching screen. The current user's avatar first scales in, ripples play, and a user
 * list is requested. When the first non-empty list arrives, the ripples stop no earlier than 3.5
 * seconds after the request, and the card stack replaces the animation. A swipe right sends a like
 * and a swipe left counts as a dislike; the first swipe of each kind shows a one-time guide popup.
 * The buttons swipe cards or open the current card's profile. Once ten or fewer cards remain,
 * maybeLoadMore fetches more, with isLoading allowing one request at a time and retryCount capping
 * repeats at three.
 */
package com.calnelin.peipei.style.drawer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.peipei.R;
import com.calnelin.peipei.common.AvatarUrlBuilder;
import com.calnelin.peipei.activity.ProfileActivity;
import com.calnelin.peipei.api.LoveAddRequest;
import com.calnelin.peipei.api.UserListCallback;
import com.calnelin.peipei.tools.ForegroundHelper;
import com.calnelin.peipei.model.User;
import com.calnelin.peipei.ui.widget.RippleBackground;
import com.calnelin.peipei.ui.widget.card.SlideStackView;
import com.calnelin.peipei.util.UserSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片滑动效果实现
 */
public class SlideCardFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private RippleBackground ripplePoint2;
    private RippleBackground ripplePoint1;
    private RippleBackground ripplePoint3;
    private RippleBackground ripplePhoto;
    private SimpleDraweeView avatarView;
    private Button leftButton, midButton, rightButton;
    private SlideStackView cardStack;
    private RelativeLayout loadAnimLayout;
    private FrameLayout cardLayout;
    /**
     * Set when the first request starts. The first answer uses it to work out how long the load
     * animation must still run.
     */
    private long loadStartTime;
    private List<User> users;
    /**
     * Shortest time, in milliseconds, that the load animation stays on screen, counted from the
     * first request.
     */
    private final int minLoadAnimDuration = 3500;
    /**
     * Position of the card on top, kept by onShow. The card click and the middle button read it to
     * pick the user whose profile opens.
     */
    private int currentPosition;
    /**
     * Shared by every loader and set back to 0 only by a non-empty answer, so failures add up
     * across loads until one succeeds.
     */
    private int retryCount = 0;
    /**
     * True from the start of a prefetch until it succeeds or gives up, so swipes made meanwhile
     * start no second request.
     */
    private boolean isLoading = false;

    private void initViews() {
        ripplePoint2 = (RippleBackground) rootView.findViewById(R.id.match_people_point2_rl);
        ripplePoint1 = (RippleBackground) rootView.findViewById(R.id.match_people_point1_rl);
        ripplePoint3 = (RippleBackground) rootView.findViewById(R.id.match_people_point3_rl);
        ripplePhoto = (RippleBackground) rootView.findViewById(R.id.match_people_photo_rl);
        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.head_portrait);
        leftButton = (Button) rootView.findViewById(R.id.card_left_btn);
        midButton = (Button) rootView.findViewById(R.id.card_mid_btn);
        rightButton = (Button) rootView.findViewById(R.id.card_right_btn);
        cardStack = (SlideStackView) rootView.findViewById(R.id.slide_stack_view);
        loadAnimLayout = (RelativeLayout) rootView.findViewById(R.id.load_anim_lay);
        cardLayout = (FrameLayout) rootView.findViewById(R.id.slide_card_lay);
    }


    private void setListeners() {
        leftButton.setOnClickListener(this);
        midButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        cardStack.setCardSwitchListener(new SlideStackView.CardSwitchListener() {
            @Override
            public void onShow(int position) {
                currentPosition = position;
            }

            @Override
            public void onCardVanish(int position, int type) {
                try {
                    // The prefetch check runs before the like and dislike logic, so a vanish that
                    // records neither still fetches more cards.
                    maybeLoadMore(position);
                    // Type -1 or a negative position records neither a like nor a dislike.
                    // VANISH_RIGHT is a like, and any other type is a dislike.
                    if (type == -1 || position < 0) {
                        return;
                    }
                    if (type == SlideStackView.VANISH_RIGHT) {//喜欢
                        // position indexes the users list that was handed to the card stack.
                        new LoveAddRequest().addLove(users.get(position).uid);

                        // Each guide shows once: the flag is stored through ForegroundHelper right
                        // after the popup opens, so later swipes skip it.
                        if (!ForegroundHelper.isLikeGuideShown(getContext())) {
                            showGuide(R.mipmap.ic_like_guide, R.string.right_button_desc, R.string.right_guide_desc);
                            ForegroundHelper.setLikeGuideShown(getContext(), true);
                        }
                    } else {//不喜欢

                        if (!ForegroundHelper.isDislikeGuideShown(getContext())) {
                            showGuide(R.mipmap.ic_dislike_guide, R.string.left_button_desc, R.string.left_guide_desc);
                            ForegroundHelper.setDislikeGuideShown(getContext(), true);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as an index out of range in users, is printed and dropped,
                    // so the card stack carries on.
                    ex.printStackTrace();
                }

            }

            @Override
            public void onItemClick(View cardView, int position) {
                Intent intent = new Intent();
                intent.setClass(getContext(), ProfileActivity.class);
                // Opens the card from currentPosition, not from the position passed to this
                // callback.
                intent.putExtra("user_id", users.get(currentPosition).uid);
                startActivity(intent);
            }
        });
    }

    private void maybeLoadMore(int currentVisiterPosition) {
        // Example: with 30 users, vanishing position 19 leaves 30 - 20 = 10, which starts a
        // request, while position 18 leaves 11 and starts none.
        if (!isLoading && users.size() - (currentVisiterPosition + 1) <= 10) {
            isLoading = true;
            new SlideCardLoader().request();
        }
    }

    private void showGuide(final int resourceId, final int button_desc_res, final int guide_desc_res) {

        // Posting to the root layout's queue delays the popup until the current swipe callback has
        // returned.
        rootView.findViewById(R.id.root_lay).post(new Runnable() {
            @Override
            public void run() {
                View popwindow_match_guide = LayoutInflater.from(getContext()).inflate(R.layout.popwindow_match_guide, null);
                final ImageView indicator = (ImageView) popwindow_match_guide.findViewById(R.id.guide_image);
                TextView button_desc = (TextView) popwindow_match_guide.findViewById(R.id.button_desc);
                TextView guide_desc = (TextView) popwindow_match_guide.findViewById(R.id.guide_desc);

                indicator.setImageResource(resourceId);
                button_desc.setText(button_desc_res);
                guide_desc.setText(guide_desc_res);

                // Focusable true lets the popup take touches and the back key, and a tap anywhere
                // on it dismisses it.
                final PopupWindow popupWindow = new PopupWindow(popwindow_match_guide, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

                popupWindow.setTouchable(true);
                // Tapping the popup's own view dismisses it through the click listener below, and
                // with focusable set the back key closes it too.
                popupWindow.setOutsideTouchable(true);
                popupWindow.showAtLocation((View) rootView.findViewById(R.id.root_lay), Gravity.CENTER, 0, 0);
                popwindow_match_guide.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }


    private void loadAvatarAndStart() {
        avatarView.setImageURI(Uri.parse(AvatarUrlBuilder.build(UserSession.getCurrentUser().avatarUrl)));
        //0.5秒后开始中心头像动画
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAvatarAnimation();
            }
        }, 500);
    }

    /**
     * 匹配倒计时结束后，动画关闭
     */
    private void stopRipples() {
        ripplePoint2.stopRipple();
        ripplePoint1.stopRipple();
        ripplePoint3.stopRipple();
        ripplePhoto.stopRipple();
    }

    private void startAvatarAnimation() {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        ArrayList<Animator> animatorList = new ArrayList<>();
        // Each axis scales 0 → 1.2 → 1 over the set's 500 ms, so the avatar overshoots and
        // settles.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(avatarView, "ScaleX", 0f, 1.2f, 1f);
        animatorList.add(scaleXAnimator);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(avatarView, "ScaleY", 0f, 1.2f, 1f);
        animatorList.add(scaleYAnimator);
        set.playTogether(animatorList);
        avatarView.setVisibility(View.VISIBLE);
        set.start();
        // The ripples start only when the scale-in ends. The listener is added after start, but it
        // is still in place before the 500 ms run ends.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ripplePoint2.startRipple();
                ripplePoint1.startRipple();
                ripplePoint3.startRipple();
                ripplePhoto.startRipple();
            }
        });
        loadStartTime = System.currentTimeMillis();
        // The first request goes out together with the scale-in rather than after it, and
        // loadStartTime marks its start.
        new SlideCardLoader().request();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.card_left_btn:
                // The buttons only drive the stack, so the like, dislike and prefetch logic runs
                // in onCardVanish as for a hand swipe.
                cardStack.swipeLeft();
                break;
            case R.id.card_mid_btn:
                intent.setClass(getContext(), ProfileActivity.class);
                // Like a card click, this reads users at currentPosition.
                intent.putExtra("user_id", users.get(currentPosition).uid);
                startActivity(intent);
                break;
            case R.id.card_right_btn:
                cardStack.swipeRight();
                break;
            default:
                break;
        }
    }

    class SlideCardLoader extends UserListCallback {

        @Override
        public void onError(final String description) {
            // Up to three retries after the first failure, so four requests in all. After that,
            // isLoading clears while retryCount stays at 3, so later failures give up at once
            // until some answer succeeds.
            if (retryCount < 3) {
                new SlideCardLoader().request();
                retryCount++;
            } else {
                isLoading = false;
            }
        }

        @Override
        public void onSuccess(final List<User> values) {
            // An empty or null answer counts as a failure and goes through the same retry limit.
            if (values == null || values.size() <= 0) {
                if (retryCount < 3) {
                    new SlideCardLoader().request();
                    retryCount++;
                } else {
                    isLoading = false;
                }
                return;
            }
            // A visible load layout means this is the first list. Later lists are appended to the
            // stack without any animation.
            if (loadAnimLayout.getVisibility() == View.VISIBLE) {
                long elapsed = System.currentTimeMillis() - loadStartTime;
                // Example: an answer 1200 ms after the request waits 3500 - 1200 = 2300 ms. An
                // answer later than 3500 ms gives a negative delay, and the runnable runs as soon
                // as the queue allows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopRipples();
                        loadAnimLayout.setVisibility(View.GONE);
                        cardLayout.setVisibility(View.VISIBLE);
                        // users is only assigned here, together with the first setData.
                        users = values;
                        cardStack.setData(users);
                        retryCount = 0;
                        isLoading = false;
                    }
                }, minLoadAnimDuration - elapsed);
            } else {
                // Later pages go straight onto the existing stack.
                cardStack.addData(values);
                retryCount = 0;
                isLoading = false;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            // Returns the temporary FrameLayout as rootView, and the avatar animation and first
            // request start only on this first creation.
            rootView = inflater.inflate(R.layout.fragment_slide_card, new FrameLayout(getActivity()), true);
            initViews();
            setListeners();
            loadAvatarAndStart();
        }
        ViewGroup parent = (ViewGroup) rootView.getParent();
        // The reused rootView is detached from any earlier parent so the new container can attach
        // it.
        if (parent != null) {
            parent.removeView(rootView);
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("邂逅");
        return rootView;
    }
}
