/*
 * Age picker with minus and plus buttons around a text value, stepping by one between 18 and 80.
 * It starts from the stored user's age, or from 25 when no user is stored. The value shown in
 * npValue is refreshed after every change, and getValue reads it back.
 */
package com.valvatia.lookaround.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;

public class LookNumberPicker extends LinearLayout implements View.OnClickListener {

    private static final int MIN_VALUE = 18;
    private static final int DEFAULT_VALUE = 25;
    private static final int MAX_VALUE = 80;

    private TextView mTvValue;

    private int mCurrentValue;

    public LookNumberPicker(Context context) {
        super(context);
        init();
    }

    public LookNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LookNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.number_picker, this);
        mCurrentValue = DEFAULT_VALUE;

        AppUser u = PrefHelper.getUser();
        if (u != null) {
            // The stored age is taken as is, without clamping. For example, an age of 10 stays
            // shown until it is changed, and the plus button then steps it to 11.
            mCurrentValue = u.getAge();
        }
        mTvValue = (TextView) findViewById(R.id.npValue);
        mTvValue.setText(String.valueOf(mCurrentValue));
        findViewById(R.id.prevValue).setOnClickListener(this);
        findViewById(R.id.nextValue).setOnClickListener(this);
    }

    /**
     * Steps by one and stops at the bounds: at 80 a plus tap leaves 80, and at 18 a minus tap
     * leaves 18.
     */
    private void setValue(boolean next) {
        if (next) {
            if (mCurrentValue < MAX_VALUE) {
                mCurrentValue++;
            }
        } else {
            if (mCurrentValue > MIN_VALUE) {
                mCurrentValue--;
            }
        }
        mTvValue.setText(String.valueOf(mCurrentValue));
    }

    public int getValue() {
        return mCurrentValue;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prevValue:
                setValue(false);
                break;

            case R.id.nextValue:
                setValue(true);
                break;
        }
    }

    /**
     * Unlike init, this clamps the value into range: setNumber(90) shows 80, setNumber(10) shows
     * 18 and setNumber(30) shows 30.
     */
    public void setNumber(int value) {
        if (value > MAX_VALUE) {
            mCurrentValue = MAX_VALUE;
        }
        else if (value < MIN_VALUE) {
            mCurrentValue = MIN_VALUE;
        }
        else {
            mCurrentValue = value;
        }
        mTvValue.setText(String.valueOf(mCurrentValue));
    }
}
