// Stand-in for Firebase's messaging service: the messaging host (a test, here) delivers each
// RemoteMessage to onMessageReceived, which does nothing until a subclass overrides it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
