/*
 * Draws a two-state toggle and flips it when tapped. Touch handling turns each ACTION_UP into
 * performClick, which flips the state through setChecked and then tells the listener the new
 * value; setChecked on its own only stores the state and redraws. The default size is 52 by 32 dp,
 * and drawing sizes the knob from the smaller of the height and half the width.
 */
package com.norvarix.thoddy.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-state switch: a track, green when on and grey when off, with its knob at the matching end.
 * A tap toggles it and tells the OnCheckListener; setChecked changes it without telling.
 */
public class Switch extends View {

    public interface OnCheckListener {
        void onCheck(Switch view, boolean check);
    }

    private boolean checked;
    private OnCheckListener onCheckListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final float density;

    public Switch(Context context) {
        this(context, null);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        setClickable(true);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setOncheckListener(OnCheckListener onCheckListener) {
        this.onCheckListener = onCheckListener;
    }

    @Override
    public boolean performClick() {
        // The state changes before the listener runs, so inside onCheck isChecked() already equals
        // the check argument.
        setChecked(!checked);
        if (onCheckListener != null)
            onCheckListener.onCheck(this, checked);
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch returns false and does not consume the event. Every other event is
        // consumed, so the UP that follows a DOWN reaches this view.
        if (!isEnabled())
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP)
            performClick();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(52 * density), widthMeasureSpec),
                resolveSize(Math.round(32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Knob diameter. At 52 by 32 dp and density 1 this is min(32, 26) = 26, which centres the
        // knob with top = (32 - 26) / 2 = 3.
        float h = Math.min(getHeight(), getWidth() / 2f);
        float top = (getHeight() - h) / 2f;
        // The track spans the middle half of the knob's height across the full width, and its ends
        // are rounded by a quarter of h.
        track.set(0, top + h / 4f, getWidth(), top + h * 3f / 4f);
        paint.setColor(checked ? Color.parseColor("#81C784") : Color.parseColor("#BDBDBD"));
        canvas.drawRoundRect(track, h / 4f, h / 4f, paint);
        paint.setColor(checked ? Color.parseColor("#2E7D32") : Color.parseColor("#F5F5F5"));
        float cx = checked ? getWidth() - h / 2f : h / 2f;
        // The knob is filled and then outlined on the same circle. The radius is inset by one dp,
        // so the stroke, which is one dp wide, stays inside the view.
        canvas.drawCircle(cx, top + h / 2f, h / 2f - density, paint);
        paint.setColor(Color.parseColor("#757575"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        canvas.drawCircle(cx, top + h / 2f, h / 2f - density, paint);
        // The paint is shared between draws, so its style goes back to FILL before the next onDraw
        // fills the track.
        paint.setStyle(Paint.Style.FILL);
    }
}
