/*
 * Stand-in for Firebase (a push service that is not served here): the token is made on the device,
 * and messages reach the app when whoever delivers them calls the service. Only the members that
 * the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
