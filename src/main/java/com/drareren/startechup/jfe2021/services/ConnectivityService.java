/*
 * Android service that cannot be bound: onBind returns null, so clients can only start it.
 */
package com.drareren.startechup.jfe2021.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ConnectivityService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
