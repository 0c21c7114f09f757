package com.appyvet.rangebar;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the second copy of the range bar (not served) that SettingMatch uses for distance:
 * a RangeBar whose pins start from its own static mLeftIndex and mRightIndex and whose listener
 * receives this class.
 */
public class RangeBarSecond extends RangeBar {
    public static int mLeftIndex;
    public static int mRightIndex;

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBarSecond rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private OnRangeBarChangeListener listener;

    public RangeBarSecond(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected int startLeftIndex() {
        return mLeftIndex;
    }

    @Override
    protected int startRightOffset() {
        return mRightIndex;
    }

    @Override
    protected void notifyChange(int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
        if (listener != null)
            listener.onRangeChangeListener(this, leftPinIndex, rightPinIndex, leftPinValue, rightPinValue);
    }
}
