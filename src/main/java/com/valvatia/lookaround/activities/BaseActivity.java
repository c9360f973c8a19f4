/*
 * The base activity ties each screen's lifetime to a RoboSpice SpiceManager bound to AppService
 * and to EventBus registration. Both are active from onStart to onStop. Subclasses override the
 * empty event and loader callbacks they need.
 */
package com.valvatia.lookaround.activities;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.octo.android.robospice.SpiceManager;
import com.valvatia.lookaround.api.interfaces.SpiceContext;
import com.valvatia.lookaround.gps.LocationChangedEvent;
import com.valvatia.lookaround.internet.InternetConnectionEvent;
import com.valvatia.lookaround.model.AppUser;
import com.valvatia.lookaround.service.AppService;

import de.greenrobot.event.EventBus;

/**
 * Base of every screen: runs requests through its SpiceManager while started and gets EventBus
 * events while started.
 */
public abstract class BaseActivity extends AppCompatActivity implements SpiceContext,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Not assigned here; subclasses fill it.
     */
    protected AppUser mCurrentUser;

    /**
     * One manager per activity; the requests sent through it run in AppService.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(AppService.class);

    @Override
    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    @Override
    protected void onStart() {
        // Started before super.onStart, which starts the attached fragments, so requests those
        // fragments issue find a running manager.
        mSpiceManager.start(this);
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so a subclass that registered
        // earlier is not registered again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        // Reverses onStart: event delivery stops first, then the manager unbinds from AppService.
        EventBus.getDefault().unregister(this);
        mSpiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Empty default. EventBus refuses to register a class that has no onEvent method, and this
     * also gives subclasses a method to override. It runs on the posting thread, so an override
     * that touches views must move to the main thread.
     */
    public void onEvent(LocationChangedEvent event) {
    }

    /**
     * Delivered on the main thread, whatever thread posted the event.
     */
    public void onEventMainThread(InternetConnectionEvent event) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loader by default; a subclass that calls initLoader must override this.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
