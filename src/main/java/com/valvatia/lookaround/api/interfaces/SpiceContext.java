/*
 * Exposes the SpiceManager through which a component runs its RoboSpice requests.
 */
package com.valvatia.lookaround.api.interfaces;

import com.octo.android.robospice.SpiceManager;

public interface SpiceContext {
    public SpiceManager getSpiceManager();
}
