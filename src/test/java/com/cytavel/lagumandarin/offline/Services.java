package com.cytavel.lagumandarin.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system for the services under test: each intent that the app starts for one of the
 * given service classes is delivered to that service's one instance; the others are kept.
 * Local broadcasts with the given action prefix are recorded.
 */
class Services {
    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<Intent> otherStarts = new ArrayList<>();
    private final List<Class<?>> run;
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    Services(String broadcastPrefix, String[] broadcastNames, Class<?>... run) {
        this.run = java.util.Arrays.asList(run);
        // Statics outlive a test: the local broadcast manager would keep the receivers of earlier tests' services.
        resetStatic(LocalBroadcastManager.class, "mInstance");
        resetStatic(AudioCacheService.class, "cacheRegistry");
        IntentFilter filter = new IntentFilter();
        for (String name : broadcastNames) {
            filter.addAction(broadcastPrefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static void resetStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field declared = type.getDeclaredField(field);
            declared.setAccessible(true);
            declared.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = controllers.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            controllers.put(type, controller);
        }
        return (T) controller.get();
    }

    void start(Intent intent) {
        get(classOf(intent));
        controllers.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
    }

    void destroy(Class<?> type) {
        controllers.remove(type).destroy();
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers started intents and runs the main looper until the condition holds, for at most ten seconds. */
    boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(context).getNextStartedService()) != null; ) {
                if (run.contains(classOf(next))) {
                    start(next);
                } else {
                    otherStarts.add(next);
                }
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Runs until a broadcast whose action ends with the name arrives; returns it. */
    Intent await(String name) throws InterruptedException {
        runUntil(() -> find(name) != null);
        Intent found = find(name);
        if (found == null) {
            throw new AssertionError("No " + name + " broadcast; got " + names());
        }
        return found;
    }

    Intent find(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
