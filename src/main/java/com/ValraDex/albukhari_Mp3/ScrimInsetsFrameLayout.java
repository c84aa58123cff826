/*
 * Paints a drawable from the insetForeground attribute over the strips of the frame that the
 * system window insets cover. fitSystemWindows stores the insets and turns drawing on, and draw
 * then paints the four edge strips on top of the children. While attached, the drawable is bound
 * to the view so it can ask for redraws.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        initAttributes(context, attributeSet, defStyleAttr);
    }

    private void initAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyleAttr) {
        // Attributes come from the ScrimInsetsFrameLayout styleable, with defStyleAttr as the
        // default style.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The array is recycled once the drawable has been read from it.
        typedArray.recycle();

        // Drawing stays off until insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    /**
     * Callback that can be registered with setOnInsetsCallback.
     */
    public interface OnInsetsCallback {
    }

    /**
     * Draws the inset scrim over the previously assigned space.
     *
     * @param canvas The canvas to use.
     */
    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first, so the scrim lies on top of them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the strips on the view's visible edges while
            // the content scrolls; restoreToCount undoes the translation.
            canvas.translate(getScrollX(), getScrollY());
            // For a 1080 by 1920 view with insets top 63, bottom 126 and left and right 0, the
            // strips are (0,0,1080,63), (0,1794,1080,1920), and two empty side strips.
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            // The side strips span only between the top and bottom strips, so each corner is
            // painted once.
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    /**
     * Stores the insets and schedules a redraw.
     *
     * @param insets The inset space
     * @return True, the insets are consumed.
     */
    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // Copied, so later changes to the caller's Rect cannot alter what draw uses.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable to paint.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so the children do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets the drawable request redraws of this view; it is cleared on detach
            // so the drawable keeps no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    private Drawable scrimDrawable;

    /**
     * One Rect is reused for every strip so that draw does not allocate.
     */
    private Rect bounds = new Rect();

    private Rect insets; // Last insets passed to fitSystemWindows

    private OnInsetsCallback insetsCallback;
}
