package com.DalraTra.MillionWallpapers;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind. Clients in the same process read the
 * service from serviceRef.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        // Weak, so a binder held by a client does not keep the service alive; get() may then
        // return null.
        serviceRef = new WeakReference<>(service);
    }
}
