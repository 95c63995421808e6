/*
 * Each start asks UserApiManager for the user status with false, then returns START_NOT_STICKY so
 * the system does not restart it after a kill. Binding returns null.
 */
package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import api.UserApiManager;

public class SessionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UserApiManager apiManager = new UserApiManager(this);
        apiManager.getUserStatus(false);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

}
