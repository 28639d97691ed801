/*
 * Bound service whose binder returns the running service instance itself, so a client that binds
 * calls its methods directly in the same process.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.beacon;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Service for the beacon function (app_function_use_beacon), started and stopped by ServiceUtil
 * and bound by SettingsActivity. This build has no beacon ranging library, so no beacon is ever
 * ranged and there is no ranged beacon information to send.
 */
public class BeaconApplicationService extends Service {

    /**
     * One binder object is created with the service and shared by every binding.
     */
    private final IBinder mBinder = new BeaconApplicationBinder();

    public class BeaconApplicationBinder extends Binder {
        public BeaconApplicationService getService() {
            return BeaconApplicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends the information of the beacons being ranged; with none ranged there is nothing to send.
     */
    public void sendRangedBeaconInfo() {
    }
}
