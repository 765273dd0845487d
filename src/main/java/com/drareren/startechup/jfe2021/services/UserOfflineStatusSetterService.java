/*
 * Short-lived service that, as soon as it is created, asks FirestoreContacts to mark the network
 * as not active. It passes a callback that stops this service when invoked. Binding is not
 * supported, since onBind returns null.
 */
package com.drareren.startechup.jfe2021.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drareren.startechup.jfe2021.device.FirestoreContacts;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UserOfflineStatusSetterService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirestoreContacts.INSTANCE.setNetworkActive(
                false,
                new StopServiceAction()
        );
    }

    private final class StopServiceAction extends Lambda<Unit> implements Function0<Unit> {

        StopServiceAction() {
            super(0);
        }

        @Override
        public Unit invoke() {
            stopService();
            return Unit.INSTANCE;
        }

        public final void stopService() {
            // Refers to the enclosing service instance, so invoking the callback ends that
            // service.
            UserOfflineStatusSetterService.this.stopSelf();
        }
    }
}
