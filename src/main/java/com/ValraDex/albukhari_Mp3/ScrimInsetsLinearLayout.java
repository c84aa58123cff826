/*
 * Paints a drawable from the insetForeground attribute over the edge strips that the system window
 * insets cover in a LinearLayout. fitSystemWindows keeps a copy of the insets and enables drawing,
 * and draw paints the top, bottom, left and right strips over the children. While attached, the
 * drawable is bound to the view so it can ask for redraws.
 */
package com.ValraDex.albukhari_Mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        initAttributes(context, attributeSet, defStyle);
    }

    private void initAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyle) {
        // This layout reads the same ScrimInsetsFrameLayout styleable, so it accepts the same
        // insetForeground attribute.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        // The array is recycled once the drawable has been read from it.
        typedArray.recycle();

        // Nothing is drawn by this view until fitSystemWindows supplies insets.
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
        // super.draw runs first, so the scrim is painted over the children.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the strips to the visible edges; restoreToCount
            // removes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // For a 720 by 1280 view with insets top 48, bottom 96 and left and right 0, the top
            // strip is (0,0,720,48), the bottom strip is (0,1184,720,1280), and the side strips
            // are empty.
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);
            // The left and right strips stop at the top and bottom strips, so no corner is painted
            // twice.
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
        // The copy keeps later changes to the caller's Rect from affecting draw.
        this.insets = new Rect(insets);
        // Drawing turns on only when a drawable was found in the attributes.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets so they are not passed on to the children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Binding the drawable lets it invalidate this view; it is unbound on detach so it
            // does not hold a detached view.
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
     * Shared by all four strips so that no Rect is allocated during draw.
     */
    private Rect bounds = new Rect();

    private Rect insets; // Last insets passed to fitSystemWindows

    private OnInsetsCallback insetsCallback;
}
