package com.mivorio.dev128364.app130670;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of services under Robolectric, which only records startService and bindService:
 * it hands each recorded start, stop and bind (through HostContextImpl) to the app's real service
 * classes, one instance per service as Android keeps it, and as Android honours a stopSelf(startId)
 * only for the latest start. It has no service logic of its own.
 */
public class ServiceHost {
    private static ServiceHost current;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<ComponentName, IBinder> binders = new HashMap<>();
    private final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private final Set<ComponentName> started = new HashSet<>();
    private final Map<ComponentName, Integer> latestStartIds = new HashMap<>();
    private int startId;

    /** Ends the services that an earlier test's host left running, since static state such as LocalBroadcastManager outlives a test. */
    public ServiceHost() {
        if (current != null) {
            for (ServiceController<? extends Service> controller : current.services.values()) {
                try {
                    controller.destroy();
                } catch (RuntimeException e) {
                    // that test's application is gone; its service is dropped all the same
                }
            }
        }
        current = this;
    }

    /** The host of the running test's application, or null. */
    static ServiceHost current() {
        return current != null && current.app == RuntimeEnvironment.getApplication() ? current : null;
    }

    /** The running instance of that service class, or null. */
    public <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(new ComponentName(app, cls));
        return controller == null ? null : cls.cast(controller.get());
    }

    private ServiceController<? extends Service> controller(ComponentName name) throws ClassNotFoundException {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            services.put(name, controller);
        }
        return controller;
    }

    boolean bind(Intent intent, final ServiceConnection connection) {
        final ComponentName name = intent.getComponent();
        try {
            Service service = controller(name).get();
            if (!binders.containsKey(name)) {
                binders.put(name, service.onBind(intent));
            }
        } catch (ClassNotFoundException e) {
            return false;
        }
        connections.put(connection, name);
        final IBinder binder = binders.get(name);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (connections.containsKey(connection)) {
                    connection.onServiceConnected(name, binder);
                }
            }
        });
        return true;
    }

    void unbind(ServiceConnection connection) {
        ComponentName name = connections.remove(connection);
        if (name != null && !connections.containsValue(name)) {
            services.get(name).get().onUnbind(new Intent().setComponent(name));
            binders.remove(name);
            stopIfUnused(name);
        }
    }

    /**
     * Whether the service stopped itself. Robolectric records each stopSelf(startId) as a stop; on Android
     * it stops the service only when startId is the latest start, so an earlier one is forgotten here.
     */
    private boolean stoppedBySelf(ComponentName name) {
        ShadowService shadow = shadowOf(services.get(name).get());
        int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
        if (shadow.isStoppedBySelf() && id != 0 && id != latestStartIds.getOrDefault(name, 0)) {
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            ReflectionHelpers.setField(shadow, "stopSelfId", 0);
            ReflectionHelpers.setField(shadow, "stopSelfResultId", 0);
        }
        return shadow.isStoppedBySelf();
    }

    private void stopIfUnused(ComponentName name) {
        boolean running = started.contains(name) && !stoppedBySelf(name);
        if (!running && !connections.containsValue(name)) {
            services.remove(name).destroy();
            started.remove(name);
        }
    }

    /** Hands every recorded start and stop to its service; returns whether there was any. */
    public boolean runStarts() throws Exception {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            ComponentName name = intent.getComponent();
            if (services.containsKey(name) && stoppedBySelf(name)) {
                stopIfUnused(name);
            }
            started.add(name);
            latestStartIds.put(name, ++startId);
            controller(name).withIntent(intent).startCommand(0, startId);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            any = true;
            if (started.remove(intent.getComponent()) && services.containsKey(intent.getComponent())) {
                stopIfUnused(intent.getComponent());
            }
        }
        for (ComponentName name : new HashSet<>(services.keySet())) {
            if (started.contains(name) && stoppedBySelf(name)) {
                stopIfUnused(name);
            }
        }
        return any;
    }

    /** Runs the recorded starts, the main looper and the background work for that many milliseconds of real time. */
    public void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            runStarts();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        runStarts();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
