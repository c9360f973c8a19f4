/*
 * A listener adapter in which both RoboSpice callbacks do nothing. A subclass overrides only the
 * callbacks it needs, and any failure it does not handle is dropped silently.
 */
package com.valvatia.lookaround.api.listeners;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * RequestListener that does nothing; override the callbacks that matter.
 */
public class SimpleRequestListener<T> implements RequestListener<T> {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
    }

    @Override
    public void onRequestSuccess(T result) {
    }
}
