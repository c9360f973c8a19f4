// Stand-in for Saripaar's Validator in the form the code uses (the served versions have another
// ValidationListener): checks the @Required / @TextRule text fields of the object it was given, in
// their order, and reports the first failure or success to the listener.
package com.mobsandgeeks.saripaar;

import android.view.View;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Validator {

    public interface ValidationListener {
        void preValidation();

        void onSuccess();

        void onFailure(View failedView, Rule<?> failedRule);

        void onValidationCancelled();
    }

    private final Object mController;
    private ValidationListener mListener;

    public Validator(Object controller) {
        mController = controller;
    }

    public void setValidationListener(ValidationListener listener) {
        mListener = listener;
    }

    public void validate() {
        mListener.preValidation();
        for (Check check : checks()) {
            if (!check.rule.isValid(check.view)) {
                mListener.onFailure(check.view, check.rule);
                return;
            }
        }
        mListener.onSuccess();
    }

    private static class Check {
        final int order;
        final TextView view;
        final Rule<TextView> rule;

        Check(int order, TextView view, Rule<TextView> rule) {
            this.order = order;
            this.view = view;
            this.rule = rule;
        }
    }

    private List<Check> checks() {
        List<Check> checks = new ArrayList<>();
        for (Field field : mController.getClass().getDeclaredFields()) {
            if (!TextView.class.isAssignableFrom(field.getType())) {
                continue;
            }
            field.setAccessible(true);
            TextView view;
            try {
                view = (TextView) field.get(mController);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // Only @Required and @TextRule are read; Saripaar's other rule annotations, such as
            // @Email or @Password, have no effect in this stub.
            Required required = field.getAnnotation(Required.class);
            if (required != null) {
                checks.add(new Check(required.order(), view, new Rule<TextView>(message(view, required.messageResId())) {
                    @Override
                    public boolean isValid(TextView v) {
                        return v.getText().toString().trim().length() > 0;
                    }
                }));
            }
            final TextRule textRule = field.getAnnotation(TextRule.class);
            if (textRule != null) {
                checks.add(new Check(textRule.order(), view, new Rule<TextView>(message(view, textRule.messageResId())) {
                    @Override
                    public boolean isValid(TextView v) {
                        return v.getText().length() >= textRule.minLength();
                    }
                }));
            }
        }
        Collections.sort(checks, new Comparator<Check>() {
            @Override
            public int compare(Check a, Check b) {
                return Integer.compare(a.order, b.order);
            }
        });
        return checks;
    }

    private static String message(TextView view, int resId) {
        return view.getContext().getString(resId);
    }
}
