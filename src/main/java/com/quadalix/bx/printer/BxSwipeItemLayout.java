/*
 * A row container for swipe-to-reveal: the second child slides left over the first. A drag past
 * half the first child's width snaps open; a shorter drag snaps back. onInterceptTouchEvent claims
 * the gesture once horizontal movement exceeds both the touch slop and the vertical movement.
 * onTouchEvent then follows the finger, clamped between openDx and 0. The static sOpened points at
 * the one open row, so opening or touching another row closes it first, and resetImmediately
 * clears it for recycled views.
 */
package com.quadalix.bx.printer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 列表项的左滑删除容器。
 *
 * <p>必须包含两个子 View：
 * <ol>
 *   <li>第一个子 View 是"背景"（固定不动，典型内容是一个右对齐的「删除」按钮）</li>
 *   <li>第二个子 View 是"前景"（横向平移，承载主体内容）</li>
 * </ol>
 * 拖动前景左滑超过背景宽度一半后松手即锁定到「完全露出背景」，否则弹回。
 * 同一时刻只允许一个条目保持打开，通过 {@link #sOpened} 静态持有，
 * 触摸其他条目时会先关闭上一个。
 */
public class BxSwipeItemLayout extends FrameLayout {

    /**
     * Shared by all rows. It holds a view reference until that row closes or is reset.
     */
    private static BxSwipeItemLayout sOpened;

    private float downX;
    private float downY;
    /**
     * The platform's minimum movement, in pixels, before a move counts as a swipe.
     */
    private final int touchSlop;
    private boolean dragging;
    /** 背景打开后前景应移到的 X 平移量（负值），等于背景宽度的相反数。 */
    private float openDx;
    private ValueAnimator anim;
    /** 是否允许横滑触发；为 false 时整个区域不接收横滑。 */
    private boolean swipeEnabled = true;

    private View backgroundView;
    private View foregroundView;

    public BxSwipeItemLayout(Context c) {
        this(c, null);
    }

    public BxSwipeItemLayout(Context c, AttributeSet a) {
        super(c, a);
        touchSlop = ViewConfiguration.get(c).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are taken by position, and only from inflated XML. With fewer than two children
        // both stay null, and open, close and resetImmediately do nothing.
        if (getChildCount() >= 2) {
            backgroundView = getChildAt(0);
            foregroundView = getChildAt(1);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Recomputed on every layout, so a change in the background's width moves the open
        // position too. Example: a 200 px delete button gives openDx = -200.
        if (backgroundView != null) {
            // 前景往左平移直到背景完全露出
            openDx = -backgroundView.getWidth();
        }
    }

    /** 外部开关：置 false 时禁止横滑并关闭已打开的条目 */
    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
        if (!enabled) close();
    }

    /** 无动画立即复位（用于 itemView 复用时防止错位） */
    public void resetImmediately() {
        if (anim != null) anim.cancel();
        if (foregroundView != null) foregroundView.setTranslationX(0f);
        if (sOpened == this) sOpened = null;
    }

    public boolean isOpen() {
        // The 1 px tolerance treats a float translation that is almost closed as closed.
        return foregroundView != null && foregroundView.getTranslationX() < -1f;
    }

    public void open() {
        if (foregroundView == null) return;
        animateTo(openDx);
        if (sOpened != null && sOpened != this) sOpened.close();
        sOpened = this;
    }

    public void close() {
        if (foregroundView == null) return;
        animateTo(0f);
        if (sOpened == this) sOpened = null;
    }

    private void animateTo(float target) {
        // Cancelling first stops an earlier animation from overwriting this one partway through.
        // Starting from the current translation lets an interrupted swipe continue from where it
        // stopped.
        if (anim != null) anim.cancel();
        anim = ValueAnimator.ofFloat(foregroundView.getTranslationX(), target);
        anim.setDuration(180);
        anim.addUpdateListener(a -> foregroundView.setTranslationX((float) a.getAnimatedValue()));
        anim.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onInterceptTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // Any touch on another row closes the open one, even if the touch becomes a tap or
                // a scroll. Returning false still lets the children receive the down event.
                if (sOpened != null && sOpened != this) sOpened.close();
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // Example with a slop of 8 px: a move of dx = -12, dy = 5 starts a swipe. A move
                // of dx = -12, dy = 15 is left for the list to scroll.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Reached when no child took the down event, so interception was never needed. The
                // same slop test starts the drag here.
                if (!dragging) {
                    float dx0 = ev.getX() - downX;
                    float dy0 = ev.getY() - downY;
                    if (Math.abs(dx0) > touchSlop && Math.abs(dx0) > Math.abs(dy0)) {
                        dragging = true;
                    } else {
                        return super.onTouchEvent(ev);
                    }
                }

                float dx = ev.getX() - downX;
                // 按下时已打开的条目，拖动起点从打开位置接力
                float start = sOpened == this ? openDx : 0f;
                float tx = start + dx;
                // Example with openDx = -200 and the row already open: dx = +50 gives tx = -150,
                // and dx = -80 gives -280, which is held at -200. A right swipe on a closed row
                // stays at 0.
                tx = Math.max(openDx, Math.min(0f, tx));
                foregroundView.setTranslationX(tx);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float cur = foregroundView.getTranslationX();
                    // The snap threshold is half the background width. With openDx = -200,
                    // releasing at -101 opens the row and releasing at -100 closes it.
                    if (cur < openDx / 2f) open();
                    else close();
                    dragging = false;
                    return true;
                }
                return super.onTouchEvent(ev);
            default:
                return super.onTouchEvent(ev);
        }
    }
}
