package com.pridarex.justinbieber.song;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
            // A new test is a new process: the receivers of the last one are dropped with it.
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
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
            // Idling a background looper waits for the work it is doing, too.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            boolean idle = main.isIdle() && shadowOf(application).peekNextStartedService() == null;
            main.idle();
            if (idle) {
                return;
            }
        }
    }

    /** Settles until the condition holds; threads that are no loopers (AsyncTask) get time. */
    static void until(BooleanSupplier done) {
        settle();
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            if (wait > 2000) {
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

    /** Records the local broadcasts of these actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The actions received, each without its prefix up to "broadcast.". */
    static List<String> names(List<Intent> received) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
        }
        return names;
    }

    /** Ends the service, as Android does when it is stopped. */
    static void stop(Class<? extends Service> type) {
        ServiceController<?> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
