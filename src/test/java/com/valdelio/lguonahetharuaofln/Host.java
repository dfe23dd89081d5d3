package com.valdelio.lguonahetharuaofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays Android's part for the tests: opens screens, passes each intent a component started to
 * that service (one instance per class, an IntentService's intent straight to onHandleIntent) and
 * delivers what was posted to the main thread.
 */
final class Host {
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    <T extends Activity> T open(Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        run();
        return controller.get();
    }

    /** Collects the local broadcasts that match. */
    void receive(IntentFilter filter, final List<Intent> into) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    /** Ends what was started, so that nothing hears the next test's local broadcasts. */
    void close() {
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        for (ActivityController<?> controller : activities)
            controller.destroy();
        for (ServiceController<?> controller : services.values())
            controller.destroy();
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
