package net.ixlerel.dev28822.app708857;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound service hands to its clients; the reference may already be cleared.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly so a client keeping the binder does not keep the service reachable; get() may
     * return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
