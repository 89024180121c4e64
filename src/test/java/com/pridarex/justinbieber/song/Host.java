package com.pridarex.justinbieber.song;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The part of Android's host that Robolectric leaves out: Robolectric records startService calls,
 * and this hands each one to its service, made once per class and kept, as Android does.
 */
final class Host {

    private static Application application;
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        deliver();
        ServiceController<?> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Starts the service with the intent, as startService would, and returns it. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        RuntimeEnvironment.getApplication().startService(intent);
        deliver();
        return service(type);
    }

    @SuppressWarnings("unchecked")
    static void deliver() {
        Application now = RuntimeEnvironment.getApplication();
        if (now != application) {
            application = now;
            services.clear();
        }
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> controller = services.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the started services and every looper until all is idle. */
    static void settle() {
        for (int round = 0; round < 100; round++) {
            deliver();
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (looper.getThread().isAlive() && !shadow.isIdle()) {
                    idle = false;
                    shadow.idle();
                }
            }
            if (idle && shadowOf(application).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Settles until the condition holds; threads that are no loopers (AsyncTask) get time. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        settle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }
}
