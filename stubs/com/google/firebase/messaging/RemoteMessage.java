/*
 * Stand-in for Firebase (a push service that is not served here): the token is made on the device,
 * and messages reach the app when whoever delivers them calls the service. Only the members that
 * the app calls.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
