package net.ixlerel.dev28822.app708857;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Hosts the app's services under Robolectric as Android would: a screen that binds AudioService or
 * AudioCacheService gets the running service's binder, and the services started with startService
 * get their intents (one running instance per service; one that has stopped itself is destroyed and
 * created anew for the next intent).
 */
final class ServiceHost {
    private static final String PKG = "net.ixlerel.dev28822.app708857.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, which keeps one running instance per service.
     */
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Kept so that deliver can tell bind intents apart from real startService intents.
     */
    private final List<Intent> binds = new ArrayList<>();

    /** Lets the players bind the playback service and the audio cache. */
    ServiceHost() {
        bindable(AudioService.class, new Intent(PKG + "audio.action.START", null, app, AudioService.class));
        bindable(AudioCacheService.class, new Intent(PKG + "AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(Class<? extends Service> type, Intent intent) {
        binds.add(intent);
        // get creates the service here, so the binder handed to screens belongs to the instance
        // that deliver later feeds.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                get(type).onBind(intent));
    }

    /** The running instance of the service, created on first use. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create();
            running.put(type, service);
        }
        return type.cast(service.get());
    }

    /** Hands every intent given to startService to its service. */
    void deliver() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (isBind(next)) {
                continue; // Robolectric lists a bindService among the started services
            }
            try {
                // Started intents must be explicit. An intent without a component fails here.
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // AudioService is never recreated, because screens hold the binder of the instance
                // registered in the constructor.
                if (type != AudioService.class && running.containsKey(type) && shadowOf(running.get(type).get()).isStoppedBySelf()) {
                    running.remove(type).destroy(); // it stopped itself after its last intent
                }
                get(type).onStartCommand(next, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the services, whose receivers and process-wide cache map would otherwise reach the
     * next tests.
     */
    void close() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        running.clear();
        // The cache map is process-wide and outlives the destroyed services.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    /** Runs the main looper, the started services and their worker threads until all is done. */
    void settle() {
        // Bounded at 20 rounds. If intents are still pending after that, the method returns
        // anyway.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            // This includes the IntentService worker loopers, which don't run on their own.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A service started during the round needs another round.
            if (shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }
}
