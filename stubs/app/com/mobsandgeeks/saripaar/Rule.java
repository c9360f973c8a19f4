// Stand-in for Saripaar's Rule in the form the code uses (the served versions differ).
package com.mobsandgeeks.saripaar;

public abstract class Rule<T> {

    private final String mFailureMessage;

    protected Rule(String failureMessage) {
        mFailureMessage = failureMessage;
    }

    public abstract boolean isValid(T view);

    public String getFailureMessage() {
        return mFailureMessage;
    }
}
