/*
 * Keeps one updater object tied to an activity that posts download-progress notifications and
 * reports network state to native code. getInstance creates it on the first call with a non-null
 * activity. The static helpers reach it through getInstance(null) and do nothing, or return a
 * default, when none exists. The constructor registers a network request whose callback sends a
 * status code of -1, 0 or 1 to native code on each change, loads the package resources used for
 * string and flag lookups, and reads whether notifications are enabled. initialize creates the
 * "Updater" channel that notifications post to. detachUpdater cancels the notification,
 * unregisters the callback and drops the instance.
 */
package com.evvofen.gameLibs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class DagorUpdater
{
    public void initialize()
    {
        createNotificationChannel();
    }

    public final void createNotificationChannel()
    {
        // The channel id must match the id passed to NotificationCompat.Builder in
        // showDownloadProgress.
        NotificationChannel channel = new NotificationChannel("Updater", "Updater", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Updater notifications");
        channel.setShowBadge(false);
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }

    public void cancelNotification()
    {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Does nothing until an instance exists.
     */
    public static void updateNotificationProgress(String text, int progress)
    {
        if (DagorUpdater.getInstance(null) != null)
            DagorUpdater.getInstance(null).showDownloadProgress(text, progress);
    }

    /**
     * After this, the next getInstance call with an activity creates a fresh instance.
     */
    public static void detachUpdater() {
        if (DagorUpdater.getInstance(null) != null) {
            DagorUpdater.getInstance(null) .release();
            instance = null;
        }
    }

    public final void release() {
        notificationManager.cancel(NOTIFICATION_ID);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    public NotificationCompat.Builder notificationBuilder;
    public Activity activity;
    public NotificationManagerCompat notificationManager;
    /**
     * Every post and cancel uses this one id, so each post replaces the notification shown before
     * it.
     */
    private static final int NOTIFICATION_ID = 68337;
    public String lastContentText = "";
    /**
     * Stays false unless the bool resource updater_notifications exists and is true.
     */
    public boolean notificationsEnabled = false;
    /**
     * Time in milliseconds of the last progress post, used to throttle updates.
     */
    public long lastUpdateTime = 0;

    public DagorUpdater(Activity activity)
    {
        this.activity = activity;
        notificationManager = NotificationManagerCompat.from(this.activity);

        if(activity != null)
            connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for a network with internet access over Wi-Fi, Ethernet or cellular; the callback
        // below receives the changes for matching networks.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                       .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                       .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                       .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                       .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                       .build();
           connectivityManager.requestNetwork(networkRequest, networkCallback);

        try {
            packageName = this.activity.getApplicationContext().getPackageName();
            resources = this.activity.getPackageManager().getResourcesForApplication(packageName);
        } catch (Exception e) {
        }

        // Must run after the resources are loaded, since readBoolResource reads through them.
        notificationsEnabled = readBoolResource("updater_notifications");
    }

    /**
     * Builds the notification on first use. Its title and text come from string resources, or from
     * the resource names themselves if those are missing. Tapping it brings back the activity
     * class, and the clear-top and single-top flags reuse the running instance.
     */
    public final void showDownloadProgress(String text, int progress)
    {
        if (!notificationsEnabled)
            return;

        try
        {
            if (notificationBuilder == null)
            {
                notificationBuilder = new NotificationCompat.Builder(activity, "Updater");
                Intent intent = new Intent(activity, activity.getClass());
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentTitle(lookupResourceString("download_resources"))
                        .setContentText(lookupResourceString("download_progress"))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setSilent(true)
                        .setSound(null)
                        .setContentIntent(contentIntent);
                // Because lastContentText is set to text here, the first call does not replace the
                // content text, and the first post shows the download_progress string. A later
                // call with different text replaces it.
                lastContentText = text;
            }

            // Progress 100 skips the throttle. It posts the notification with the bar removed and
            // then cancels it at once.
            if (progress == 100)
            {
                notificationBuilder.setProgress(0, 0, false);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                notificationManager.cancel(NOTIFICATION_ID);
            }
            else
            {
                // ignore if previous notification was sent recently
                long currentTime = System.currentTimeMillis();
                // Posts at most once per second. Example: after a post at 5000 ms, a call at 5400
                // is dropped and a call at 6100 is posted. The first call always passes, because
                // lastUpdateTime starts at 0.
                if (currentTime - lastUpdateTime < 1000)
                    return;
                lastUpdateTime = currentTime;

                if (!lastContentText.equals(text))
                {
                    notificationBuilder.setContentText(text);
                }
                lastContentText = text;
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }

        } catch (Exception e) {
        }



    }

    /**
     * Returns -2 when no instance exists, and otherwise the -1, 0 or 1 from queryNetworkState.
     */
    static public int getConnectionStatus() {
        if (DagorUpdater.getInstance(null) != null)
            return DagorUpdater.getInstance(null).queryNetworkState();
        return -2;
    }

    /**
     * Without an instance, or when the string is missing, the resource name itself is returned.
     */
    public static String getResourceString(String resName) {
        return DagorUpdater.getInstance(null) != null ? DagorUpdater.getInstance(null).lookupResourceString(resName) : resName;
    }

    private static native void nativeOnInternetConnectionChanged(int status);

    /**
     * Volatile so that reads of instance outside the lock see the latest write.
     */
    public static volatile DagorUpdater instance = null;
    /**
     * Created only by the first call that passes a non-null activity. Later calls return that
     * instance and ignore their argument, until detachUpdater clears it.
     */
    static public DagorUpdater getInstance(Activity activity) {
        synchronized (DagorUpdater.class) {
            if (instance == null && activity != null) {
                instance = new DagorUpdater(activity);
            }
        }
        return instance;
    }

    // Returns -1 when there is no usable connection, 0 for an unmetered and 1 for a metered one.
    public final int queryNetworkState() {
        if (connectivityManager != null && connectivityManager.getActiveNetwork() != null) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null) {
                 return -1;
            }

            // Connected requires internet, validated and not suspended. Example: a Wi-Fi network
            // that has not passed validation, such as one behind a captive portal, gives -1.
            boolean suspended = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
            boolean connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    !suspended;
            if (connected) {
                boolean metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                return metered ? 1 : 0;
            } else
                return -1;
        }
        return -1;
    }

    public static void updateConnectionStatus(DagorUpdater du, int state) {
        du.dispatchConnectionChange(state);
    }

    public Resources resources;
    public String packageName;
    /**
     * Returns false when the resource is missing: the id comes back as 0 and getBoolean throws, or
     * resources is null. Both cases are caught.
     */
    public final boolean readBoolResource(String resName) {
        try {
            int resId = getResourceId(resName, "bool");
            return resources.getBoolean(resId);
        } catch (Exception e) {
        }
        return false;
    }

    public final int getResourceId(String resName, String resType) {
        return lookupResourceId(resName, resType, 0);
    }

    /**
     * Returns defId when resources is null, when the name is not found (getIdentifier returns 0),
     * or when the lookup throws.
     */
    public final int lookupResourceId(String resName, String resType, int defId) {
        int resId = defId;
        try
        {
            if (this.resources != null)
            {
                resId = this.resources.getIdentifier(resName, resType, packageName);
                if (resId == 0)
                    resId = defId;
            }
        }
        catch (Exception e)
        {
        }
        return resId;
    }

    /**
     * Falls back to resName itself whenever the lookup or getString fails.
     */
    public final String lookupResourceString(String resName) {
        String str = resName;
        try {
            int resId = getResourceId(resName, "string");
            str = resources.getString(resId);
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Catches Throwable, which also covers an UnsatisfiedLinkError when the native method is not
     * bound.
     */
    public final void dispatchConnectionChange(int state) {
        try {
           nativeOnInternetConnectionChanged(state);
        } catch (Throwable e) {
        }
    }

    public ConnectivityManager connectivityManager;

    /**
     * Each event recomputes the status from the active network rather than from the network passed
     * in, so native code always receives the state of the current default network.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            updateConnectionStatus(DagorUpdater.this, fetchConnectionStatus(DagorUpdater.this));
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);
            updateConnectionStatus(DagorUpdater.this, fetchConnectionStatus(DagorUpdater.this));
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            updateConnectionStatus(DagorUpdater.this, fetchConnectionStatus(DagorUpdater.this));
        }
    };

    public static int fetchConnectionStatus(DagorUpdater du) {
        return du.queryNetworkState();
    }
}
