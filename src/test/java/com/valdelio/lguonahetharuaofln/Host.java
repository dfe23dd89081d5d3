package com.valdelio.lguonahetharuaofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the tests: passes each intent a component started to that service (one
 * instance per class, an IntentService's intent straight to onHandleIntent) and delivers what was
 * posted to the main thread.
 */
final class Host {
    private final Map<Class<?>, Service> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /** Runs the started services and the main thread until neither has more to do. */
    void run() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        for (Intent intent; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((intent = application.getNextStartedService()) == null)
                return;
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            if (service instanceof IntentService)
                handle.invoke(service, intent);
            else
                service.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs until the condition holds, for work that other threads post to the main thread. */
    void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            run();
        }
    }
}
