package com.qualatix.hellowchat;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to activities bound to a local service, giving them the service itself.
 */
public class LocalBinder extends Binder {

    private final Service service;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
