/*
 * Three-way selector for all, male or female, shown as one container whose background drawable
 * marks the chosen option. Its children are inflated and wired in onFinishInflate, so it only
 * becomes active when created from XML. Each tap updates the background and reports the choice to
 * the OnChange listener.
 */
package com.valvatia.lookaround.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.model.Sex;

public class SexSelector extends LinearLayout implements View.OnClickListener {

    /**
     * Must be set before the first tap, because onClick calls it without a null check.
     */
    private OnChange mListener;
    
    public SexSelector(Context context) {
        super(context);
    }

    public SexSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SexSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setListener(OnChange listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.widget_sex_selector, this);

        int count = getChildCount();
        
        for (int i=0; i<count; ++i) {
            getChildAt(i).setOnClickListener(this);
        }
        
        // Expects the inflated layout to have at least three children, in the order all, male,
        // female; the tag set here is what onClick reads.
        getChildAt(0).setTag(Sex.ALL);
        getChildAt(1).setTag(Sex.MALE);
        getChildAt(2).setTag(Sex.FEMALE);
        
        // Starts on ALL without notifying the listener.
        setViewState(Sex.ALL);
    }

    @Override
    public void onClick(View v) {
        Sex tag = (Sex) v.getTag();
        setViewState(tag);
        mListener.onSexChanged(tag);
    }
    
    private void setViewState(Sex sex) {
        switch (sex) {
        case ALL: setBackgroundResource(R.drawable.sexselector_all); break;
        case MALE: setBackgroundResource(R.drawable.sexselector_m); break;
        case FEMALE: setBackgroundResource(R.drawable.sexselector_f); break;
        }
    }
    
    public interface OnChange {
        void onSexChanged(Sex sex);
    }
}
