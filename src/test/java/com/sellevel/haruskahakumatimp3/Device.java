/*
 * Runs the app's services inside a Robolectric test as the system would. A new Device clears
 * static app state and wires AudioCacheService's binder. run then drains the main looper, passes
 * each recorded start intent to its service through deliver, and lets IntentService workers
 * finish, destroying services that stopped themselves. All methods share one map of running
 * services keyed by class, and broadcasts reach the lists from listen whenever the main looper
 * idles.
 */
package com.sellevel.haruskahakumatimp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the device's part under Robolectric, which records startService and bindService calls but
 * runs no service: it runs the services that the app starts or binds, each on its own worker
 * thread as Android does, and delivers their broadcasts until nothing is left to do.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class; insertion order fixes the order in which finishWorkers
     * visits them.
     */
    private final Map<Class<?>, Service> running = new LinkedHashMap<>();
    // AudioCacheService is the one service that the app binds, with this intent.
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Shared by all services, so every onStartCommand gets a distinct, rising start id.
     */
    private int startId;

    Device() {
        // A new device starts a new process: no app state is left from an earlier one.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Binding now answers with the binder of the same AudioCacheService instance that
        // service() returns, so the app and the test see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                bindIntent.getComponent(), service(AudioCacheService.class).onBind(bindIntent));
    }

    /**
     * Creates the service on first use, through onCreate, and reuses it until stop or
     * finishWorkers removes it.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /**
     * Ends a service, as the system does with a process that it kills: the next use makes a new one.
     */
    void stop(Class<? extends Service> type) {
        Service service = running.remove(type);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Hands one service its intents as they arrive, all of them before its worker thread takes
     * the first.
     */
    void deliver(Intent... intents) {
        // All intents go to the service named by the first intent's component; the others are
        // taken to be for the same one.
        Service service = service(classOf(intents[0]));
        // For an IntentService, a task waiting on this latch goes first on its worker, so the
        // intents that onStartCommand queues behind it wait until the loop below has handed over
        // all of them.
        final CountDownLatch hold = new CountDownLatch(1);
        Looper worker = workerLooper(service);
        if (worker != null) {
            new Handler(worker).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
        }
        for (Intent intent : intents) {
            service.onStartCommand(intent, 0, ++startId);
        }
        // Releases the worker, which then takes the intents in the order given.
        hold.countDown();
    }

    /**
     * Runs every started service and delivers every broadcast, until nothing is left to do.
     */
    void run() {
        // A cap of 1000 rounds turns endless starting into a test failure instead of a hang.
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                // Robolectric records a bind as a start too.
                if (!next.filterEquals(bindIntent)) {
                    deliver(next);
                }
            } else if (!finishWorkers()) {
                return;
            }
        }
        throw new AssertionError("the app does not settle");
    }

    /**
     * Lets the worker threads finish their queues, and ends the services that stopped themselves.
     * Tells whether there was any.
     */
    private boolean finishWorkers() {
        boolean any = false;
        for (Service service : new ArrayList<>(running.values())) {
            Looper worker = workerLooper(service);
            if (worker != null) {
                shadowOf(worker).idle();
            }
            // Services that did not call stopSelf stay running and keep their state.
            if (shadowOf(service).isStoppedBySelf()) {
                running.remove(service.getClass());
                service.onDestroy();
                any = true;
            }
        }
        return any;
    }

    /**
     * Runs the app until the condition holds, for at most five seconds: for work that the app
     * does on threads of its own.
     */
    void until(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so one that already holds returns at once
        // without running anything.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            run();
        }
    }

    /**
     * The local broadcasts with these actions, as they come.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries, so this lets intents with the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // The list grows as the main looper delivers broadcasts, that is during run; the receiver
        // stays until a new Device drops the manager.
        return heard;
    }

    /**
     * Keeps only the text after the last dot of each action, so a broadcast ending in
     * .PLAYLIST_SAVED becomes PLAYLIST_SAVED.
     */
    static List<String> actions(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            String action = intent.getAction();
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * Needs an explicit intent; an unknown class name fails the test with an AssertionError.
     */
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Only an IntentService has a worker; its looper is read from a private field of
     * IntentService, set when the service is created.
     */
    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
