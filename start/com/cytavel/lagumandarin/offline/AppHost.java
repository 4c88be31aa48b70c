/*
 * Keeps one ServiceController per service class, created on first get, and routes every start
 * through it with a rising start id. runUntil is the pump: it idles the main looper, drains the
 * shadow application's queue of started services into start or otherStarts, then polls the
 * condition. Binds are wired separately by bindServices, which registers each intent's onBind
 * result with the shadow context. The constructor clears static state, so it must run before any
 * service is created.
 */
package com.cytavel.lagumandarin.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric as the app's host, playing the system for the app's services: each intent the app
 * starts for one of its services is delivered to that service's one instance (only to the given
 * classes, when some are given; the others are kept), and the screens' binds reach AudioService and
 * AudioCacheService.
 */
public class AppHost {
    final Application context = RuntimeEnvironment.getApplication();
    /**
     * Intents for classes outside run, kept in start order for tests to inspect.
     */
    final List<Intent> otherStarts = new ArrayList<>();
    private final List<Class<?>> run;
    /**
     * One controller per class, so repeated starts reach the same created instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    /**
     * Incremented before each start, so ids run 1, 2, 3 and are never reset.
     */
    private int startId;

    public AppHost(Class<?>... run) {
        this.run = Arrays.asList(run);
        // Statics outlive a run: the local broadcast manager would keep the receivers of earlier runs' services.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheRegistry");
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field declared = type.getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails construction rather than leaving stale
            // statics.
            throw new IllegalStateException(e);
        }
    }

    /** The screens bind the player with its START or PLAY intent, and the cache with a plain one. */
    public void bindServices() {
        for (Intent intent : new Intent[] {
                new Intent("com.cytavel.lagumandarin.offline.audio.action.START", null, context, AudioService.class),
                new Intent("com.cytavel.lagumandarin.offline.audio.action.PLAY", null, context, AudioService.class),
                new Intent("com.cytavel.lagumandarin.offline.AudioCache.action.START", null, context, AudioCacheService.class)}) {
            // get creates AudioService and AudioCacheService here if needed, and each intent
            // registers whatever onBind returned for that intent.
            shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    get(classOf(intent)).onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = controllers.get(type);
        if (controller == null) {
            // create runs the service's onCreate, only on the first get for that class.
            controller = Robolectric.buildService(type).create();
            controllers.put(type, controller);
        }
        return (T) controller.get();
    }

    public void start(Intent intent) {
        get(classOf(intent));
        controllers.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
    }

    public void destroy(Class<?> type) {
        // The class must already have a controller; after removal, the next get builds a fresh
        // instance.
        controllers.remove(type).destroy();
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            // The intent must name its component explicitly, and that class must extend Service.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers started intents and runs the main looper until the condition holds, for at most ten seconds. */
    public boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // A thousand rounds with a 10 ms sleep gives roughly ten seconds; on timeout this returns
        // false rather than throwing.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Draining until empty also picks up services that a just-delivered start queued
            // during its onStartCommand.
            for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
                if (run.isEmpty() || run.contains(classOf(next))) {
                    start(next);
                } else {
                    otherStarts.add(next);
                }
            }
            // Checked after delivery, so a condition met by this round's starts returns without
            // sleeping.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives threads outside the main looper time to progress between rounds.
            Thread.sleep(10);
        }
        return false;
    }
}
