/*
 * Sets up a Robolectric device for each run of the app: a backend server started once per JVM and
 * reset between runs, granted permissions, an installed Play services package, a fixed ANDROID_ID,
 * and AppService and SocketService bound directly. setUp must come first in every test, because it
 * destroys the services recorded by the previous run, resets the server and drops EventBus's
 * default instance, so no state carries over. The remaining helpers drive the main looper:
 * locationFix and execute idle it, and waitFor repeatedly idles it under a 10 s deadline, which
 * execute uses to wait for its SpiceManager listener.
 */
package com.valvatia.lookaround;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.valvatia.lookaround.service.AppService;
import com.valvatia.lookaround.standin.StandInServer;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device and its user do for the app: the stand-in server on this machine,
 * service bindings, the permissions a user grants, Play services present, a device id and a
 * location fix. Shared by the start (StartApp) and the tests.
 */
public final class Host {

    /**
     * Created and started on the first server() call and kept for the rest of the JVM; later runs
     * only reset it.
     */
    private static StandInServer sServer;
    /** Services of the current run; the next run ends them. */
    private static final List<Service> sServices = new ArrayList<>();

    private Host() {
    }

    /** The stand-in backend, started once per JVM at the ports the lookaround.* properties name. */
    public static synchronized StandInServer server() {
        // Because the method is synchronized, the null check and the start happen once even if two
        // threads call it together. Only the port of each URI in the two system properties is
        // used.
        if (sServer == null) {
            sServer = new StandInServer();
            try {
                sServer.start(URI.create(System.getProperty("lookaround.api")).getPort(),
                        URI.create(System.getProperty("lookaround.socket")).getPort());
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked so that callers of server() and setUp need
                // no throws clause.
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Sets up the device for one run of the app. */
    public static Application setUp() {
        // Ensures the server is running before any app code runs; the reset further down then acts
        // on a started instance.
        server();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // Every permission is granted up front so the app's checks pass without a prompt. A test
        // that needs a denial revokes it after setUp, as LoginTest's location test does.
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registering a package under this name with the shadow package manager is what a Play
        // services lookup finds. LoginTest deletes it to reach the missing case.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // A fixed ANDROID_ID gives the app the same device id in every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // With this flag set, bindService calls onServiceConnected at once with the binder
        // registered in bind(), so the caller holds the service without idling the looper.
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        // end what an earlier run in this JVM left running, and start on a fresh backend
        for (Service service : sServices) {
            service.onDestroy();
        }
        sServices.clear();
        Peer.disconnectAll();
        server().reset();
        // This comes before the binds, so the new services are created while EventBus's default
        // instance is empty and none of the previous run's subscribers are left.
        freshEventBus();
        bind(app, AppService.class);
        bind(app, SocketService.class);
        return app;
    }

    /** Each run is a new process of the app: its EventBus starts with no subscribers. */
    private static void freshEventBus() {
        try {
            // The private static defaultInstance is set to null by reflection, so the next
            // EventBus.getDefault() builds a new bus. If the field is missing, the lookup fails
            // and is rethrown as IllegalStateException.
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds and creates the real service, records it so the next setUp can destroy it, and has
     * the shadow app answer bindService for this intent's component with the binder from
     * service.onBind.
     */
    private static void bind(Application app, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        sServices.add(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Runs the services the app started (Robolectric only records startService). */
    public static void runStartedServices(Application app) {
        Intent intent;
        // The queue is read again on every pass, so a service started while another runs its
        // startCommand is also run. The loop ends once getNextStartedService returns null.
        // startCommand gets flags 0 and startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's GPS reports a fix. */
    public static void locationFix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix is stamped with the current time, then idle() runs the main looper so that
        // callbacks posted there for the simulated location are handled before this method
        // returns.
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        idle();
    }

    /** Runs a request through a SpiceManager on the app's AppService and returns its result. */
    public static <T> T execute(SpiceRequest<T> request) {
        SpiceManager manager = new SpiceManager(AppService.class);
        manager.start(RuntimeEnvironment.getApplication());
        // Holds either the SpiceException or the result. Both listener methods store a non-null
        // value, so the null check in waitFor marks completion.
        AtomicReference<Object> outcome = new AtomicReference<>();
        manager.execute(request, new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                outcome.set(e);
            }

            @Override
            public void onRequestSuccess(T result) {
                // A null success is stored as a new Object() so that the wait still ends.
                outcome.set(result == null ? new Object() : result);
            }
        });
        // Waits up to 10 s; on timeout, the failure names the request's simple class name.
        waitFor(request.getClass().getSimpleName(), () -> outcome.get() != null);
        manager.shouldStop();
        // A failed request becomes an AssertionError so that the test fails with the
        // SpiceException in its message.
        if (outcome.get() instanceof SpiceException) {
            throw new AssertionError(outcome.get());
        }
        return request.getResultType().cast(outcome.get());
    }

    public static void idle() {
        // Runs the tasks currently due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Each pass idles the looper, tests the condition, checks the clock, then sleeps 20 ms so
        // other threads can progress. That is about 500 passes over 10000 ms. The condition is
        // tested before the deadline check, so it gets one last chance after the deadline.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
