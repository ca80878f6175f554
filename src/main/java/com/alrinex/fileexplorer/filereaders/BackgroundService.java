/*
 * Runs as a started foreground service that holds a Wi-Fi lock for as long as it exists. Other
 * code sets the static flags transferActive and streamingActive and reads running, isIdle and
 * isBusy. onStartCommand turns the current state into the text of an ongoing notification, so
 * starting the service again refreshes that text. The Wi-Fi lock is taken in onCreate and released
 * in onDestroy.
 */
package com.alrinex.fileexplorer.filereaders;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.about.MainActivity;

import app.common.ResourceIdsPrimary;
import app.common.ViewIds;

import app.transfer.TransferManager;

import app.util.Utils;

public class BackgroundService extends Service {
    //region properties

    public static boolean running = false;
    /**
     * Set by other code; counts as activity for both isIdle and isBusy.
     */
    public static boolean transferActive = false;
    public static boolean streamingActive = false;
    private WifiManager.WifiLock wifiLock;

    //endregion

    public static boolean isIdle() {
        // Idle means TransferManager has no running transfer and transferActive is false;
        // streaming is not considered, so isIdle and isBusy can both be true while only streaming.
        boolean transferring = TransferManager.getInstance().hasTransferring();
        return !transferring && !transferActive;
    }

    public static boolean isBusy() {
        boolean transferring = TransferManager.getInstance().hasTransferring();
        return transferring || transferActive || streamingActive;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BackgroundService.running = true;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // WIFI_MODE_FULL keeps the radio on while the lock is held; the lock is kept in a
            // field so onDestroy can release it.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "FE_BG_WIFI_LOCK");
            wifiLock.acquire();
        }
        Utils.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>> Starting Background Service >>>>>>>>>>>>>>>>>>");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BackgroundService.running = false;
        if (wifiLock != null) {
            // The lock exists only when onCreate obtained a WifiManager, hence the null check.
            wifiLock.release();
        }
        Utils.logDebug(">>>>>>>>>>>>>>>>>>>>>>>>> Stopped Background Service >>>>>>>>>>>>>>>>>>");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getBaseContext();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        // Picks one message by priority: a running transfer in TransferManager first, then
        // transferActive, then streaming, otherwise idle.
        String text = getString(ResourceIdsPrimary.backgroundServiceIdle);
        if (TransferManager.getInstance().hasTransferring()) {
            text = getString(ResourceIdsPrimary.backgroundServiceTransferring);
        } else if (transferActive) {
            text = getString(ResourceIdsPrimary.backgroundServiceTransferActive);
        } else if (streamingActive) {
            text = getString(ResourceIdsPrimary.backgroundServiceStreaming);
        }
        String channelName = "FE Background Service Channel";
        String channelId = channelName + " ID";
        // IMPORTANCE_NONE keeps the channel silent; creating a channel with an existing id again
        // doesn't add a second one, so repeating this on every start leaves one channel.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            service.createNotificationChannel(chan);
        }
        Notification.Builder builder = new Notification.Builder(getBaseContext(), channelId);

        Notification notification = builder
                .setOngoing(true)
                .setSmallIcon(ViewIds.notificationIcon)
                .setContentTitle(getString(ResourceIdsPrimary.backgroundServiceTitle))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .build();

        // Reusing id 1001 replaces the earlier notification, and START_STICKY asks the system to
        // recreate the service if it is killed.
        startForeground(1001, notification);
        return Service.START_STICKY;
    }
}
