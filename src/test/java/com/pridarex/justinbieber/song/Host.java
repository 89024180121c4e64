/*
 * Stands in for the part of Android that runs started services during Robolectric tests. Every
 * entry point first calls deliver. deliver drains the startService intents that Robolectric
 * recorded on the application and hands each one to a single kept ServiceController per service
 * class, with a rising start id. It then destroys services that stopped themselves. The static
 * maps hold the live controllers and each one's last start id, and they are cleared whenever
 * RuntimeEnvironment returns a different Application. settle and until keep delivering and idling
 * every looper so that tests can wait for asynchronous work, and record and names capture local
 * broadcasts for assertions.
 */
package com.pridarex.justinbieber.song;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * The part of Android's host that Robolectric leaves out: Robolectric records startService calls,
 * and this hands each one to its service, made once per class and kept until it stops itself, as
 * Android does. Binding (the shadow {@link Binding}) reaches the same service's onBind only.
 */
final class Host {

    /**
     * The application the maps belong to, compared by identity in deliver to notice that a new
     * test has begun.
     */
    private static Application application;
    /**
     * Live controllers keyed by service class name; an entry means created and not yet destroyed,
     * which is exactly what isRunning reports.
     */
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Start id last delivered to each service, so that only stopSelf with the newest start's id
     * destroys it.
     */
    private static final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * One counter shared by all services and not cleared with the maps, so ids keep rising; the
     * first start ever delivered gets 1.
     */
    private static int startId;

    private Host() {
    }

    /**
     * Delivers pending starts first, so the instance returned is the one they reached; a service
     * never started is created here with onCreate only and no start command.
     */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        deliver();
        return (T) controller(type.getName()).get();
    }

    /** Whether the service has been made and not destroyed. */
    static boolean isRunning(Class<? extends Service> type) {
        // Delivering first applies any pending stopSelf, so a service that stopped itself reports
        // false.
        deliver();
        return services.containsKey(type.getName());
    }

    /**
     * Returns the kept controller, or builds one from the class name and runs only onCreate; no
     * start command is sent here.
     */
    @SuppressWarnings("unchecked")
    private static ServiceController<?> controller(String name) {
        ServiceController<?> controller = services.get(name);
        try {
            if (controller == null) {
                controller = Robolectric.buildService((Class<Service>) Class.forName(name)).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            // A name that does not load fails the test as an assertion rather than as a checked
            // exception.
            throw new AssertionError(e);
        }
        return controller;
    }

    /** Starts the service with the intent, as startService would, and returns it. */
    static <T extends Service> T start(Class<T> type, Intent intent) {
        // deliver routes each recorded intent by its component's class name, so the target must be
        // set before the start is recorded.
        intent.setClassName(RuntimeEnvironment.getApplication(), type.getName());
        RuntimeEnvironment.getApplication().startService(intent);
        deliver();
        return service(type);
    }

    /**
     * Drains Robolectric's queue of started-service intents in order, calling onStartCommand on
     * each target's controller and creating the service if it is not running.
     */
    static void deliver() {
        Application now = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a change means the kept services and
        // ids belong to a finished test.
        if (now != application) {
            application = now;
            services.clear();
            lastStartIds.clear();
            // A new test is a new process: the receivers of the last one are dropped with it.
            set(LocalBroadcastManager.class, null, "mInstance", null);
        }
        // Applied before draining, so a start queued after a stopSelf reaches a new instance
        // rather than the stopped one.
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Example: if startId was 4, this intent gets 5; a later stopSelf(5) from that service
            // destroys it, while stopSelf(4) would not.
            lastStartIds.put(name, ++startId);
            controller(name).withIntent(intent).startCommand(0, startId);
            // Checked after every start, so a service that stops itself inside onStartCommand is
            // destroyed before the next queued intent builds a new instance.
            destroyStopped();
        }
    }

    /**
     * Destroys each service that stopped itself, as Android does: by stopSelf(), or by stopSelf(id)
     * with the id of its last start. The next start makes a new instance.
     */
    private static void destroyStopped() {
        // Controllers are destroyed only after removeIf has taken them out of the map, so
        // onDestroy never runs while the entries are being iterated.
        List<ServiceController<?>> stopped = new ArrayList<>();
        services.entrySet().removeIf(entry -> {
            ShadowService shadow = shadowOf(entry.getValue().get());
            if (!shadow.isStoppedBySelf()) {
                return false;
            }
            // A plain stopSelf() leaves the id at 0 and always stops. Example: with a last start
            // of 7, stopSelf(7) destroys the service, while stopSelf(6) is reset below and the
            // service is kept.
            int id = shadow.getStopSelfId();
            if (id == 0 || id == lastStartIds.getOrDefault(entry.getKey(), 0)) {
                stopped.add(entry.getValue());
                return true;
            }
            // An older start's stopSelf(id) stops nothing; a later stopSelf() must still be seen.
            set(ShadowService.class, shadow, "selfStopped", false);
            set(ShadowService.class, shadow, "stopSelfId", 0);
            return false;
        });
        for (ServiceController<?> controller : stopped) {
            controller.destroy();
        }
    }

    /**
     * Writes a field that may be private by reflection; object is null for a static field such as
     * the broadcast manager's instance, and any lookup or access failure fails the test.
     */
    private static void set(Class<?> type, Object object, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Android's bindService, for every context (robolectric.properties names this shadow): the
     * service, made once and kept as for a start, is bound on the main thread and its binder handed
     * to the connection. Robolectric's own would record the bind as a start and hand on no binder.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class Binding extends ShadowContextImpl {

        /**
         * Posts instead of connecting at once, so onServiceConnected fires only when the main
         * looper runs, for example in settle. Delivering first applies pending starts and stops,
         * and a bind to a service that is not running creates it without a start command. The
         * flags are ignored and the result is always true.
         */
        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            new Handler(Looper.getMainLooper()).post(() -> {
                deliver();
                connection.onServiceConnected(intent.getComponent(),
                        controller(intent.getComponent().getClassName()).get().onBind(intent));
            });
            return true;
        }
    }

    /** Runs the started services and every looper until all is idle. */
    static void settle() {
        // At most 100 rounds. Each round delivers starts, idles the live background loopers and
        // then the main looper; if still busy after the last round, it returns without failing.
        for (int round = 0; round < 100; round++) {
            deliver();
            // Idling a background looper waits for the work it is doing, too.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Read before the main looper is idled: if work was queued or a start is pending,
            // running it may post or start more, so the method returns only after a round that
            // found nothing to do.
            boolean idle = main.isIdle() && shadowOf(application).peekNextStartedService() == null;
            main.idle();
            if (idle) {
                return;
            }
        }
    }

    /** Settles until the condition holds; threads that are no loopers (AsyncTask) get time. */
    static void until(BooleanSupplier done) {
        // Settles once before the first check, so a condition met by already pending work passes
        // without any sleep.
        settle();
        for (int wait = 0; !done.getAsBoolean(); wait++) {
            // After 2001 sleeps of 5 ms, about ten seconds plus settling time, the test fails.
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
        // The returned list fills as broadcasts arrive, so callers keep it and read it later. The
        // receiver stays registered until deliver drops the manager instance at the next test.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the default category match too; an intent with no categories
        // matches either way.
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
            // The greedy pattern strips everything through the last "broadcast.", so
            // "x.broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; an action without it stays
            // whole.
            names.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
        }
        return names;
    }

    /** Ends the service, as Android does when it is stopped. */
    static void stop(Class<? extends Service> type) {
        // Removed from the map first, so isRunning and the next start see no instance; unlike
        // stopSelf, there is no start-id check.
        ServiceController<?> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }
}
