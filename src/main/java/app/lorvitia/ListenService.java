package app.lorvitia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * The listening mode that keeps Lorvitia running with the screen off.
 *
 * A foreground service with a persistent low-importance notification and a
 * partial CPU wakelock. It also owns the notification channels and posts the
 * background message notifications.
 */
public class ListenService extends Service {
    private static final String LISTEN_CH = "onde-listen";
    private static final String MSG_CH = "onde-msg";
    static final int LISTEN_ID = 41;
    private static final String EXTRA_MIC = "mic";

    private PowerManager.WakeLock wake;

    /** (Re)start listening. */
    static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ListenService.class));
    }

    /** Declares or frees the microphone type while the service is running. */
    static void mic(Context ctx, boolean on) {
        Intent i = new Intent(ctx, ListenService.class);
        i.putExtra(EXTRA_MIC, on);
        ContextCompat.startForegroundService(ctx, i);
    }

    /** Removes the wake notification posted by ping(..., "wake"). */
    static void cancelWake(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        // Must match the id ping() computes for group "wake" (1000 plus the low 12 bits of the
        // hash), or the wake notification would stay up.
        if (nm != null) nm.cancel(1000 + ("wake".hashCode() & 0xFFF));
    }

    /** Background notification; notifications of the same group replace each other. */
    static void ping(Context ctx, String title, String body, String group) {
        // Channels must exist before notify() on Android 8+, and ping() can be called from outside
        // the service, so it cannot rely on onStartCommand having created them.
        ensureChannels(ctx);
        // Ids fall in 1000..5095, clear of LISTEN_ID. A null group maps to 1000. Groups whose
        // hashes share the low 12 bits replace each other's notification.
        int id = 1000 + ((group == null ? 0 : group.hashCode()) & 0xFFF);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(id, message(ctx, title, body));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannels(this);
        Notification n = listen(this);
        // A plain start() intent has no extra, so it reads as false. Every restart through start()
        // therefore declares the service without the microphone type.
        boolean mic = intent != null && intent.getBooleanExtra(EXTRA_MIC, false);
        // Declaring the microphone type can be refused; if so we fall back
        // on the base type rather than crash.
        if (mic && Build.VERSION.SDK_INT >= 34) {
            try {
                // The microphone type is combined with remote messaging from Android 14 and with
                // data sync below it. The catch drops only the microphone type.
                startForeground(LISTEN_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } catch (RuntimeException e) {
                startForeground(LISTEN_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
            }
        } else if (mic && Build.VERSION.SDK_INT >= 30) {
            try {
                startForeground(LISTEN_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } catch (RuntimeException e) {
                startForeground(LISTEN_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        } else if (Build.VERSION.SDK_INT >= 34) {
            startForeground(LISTEN_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(LISTEN_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(LISTEN_ID, n);
        }
        // Called on every start command. The lock is not reference-counted and is acquired only
        // when not held, so repeated starts still need only the single release in onDestroy.
        hold();
        // If the system kills the service it is not recreated. Listening resumes only when
        // MainActivity.onStart calls start() again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away ends the listening mode.
        stopForeground(STOP_FOREGROUND_REMOVE);
        // With START_NOT_STICKY the service stays down once stopped here.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * Partial CPU wakelock, not reference-counted, released in onDestroy.
     */
    private void hold() {
        if (wake == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager the service keeps running, but with no wakelock.
            if (pm == null) return;
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "onde:listen");
            wake.setReferenceCounted(false);
        }
        if (!wake.isHeld()) wake.acquire();
    }

    private static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        NotificationChannel la = new NotificationChannel(LISTEN_CH, "Écoute",
                NotificationManager.IMPORTANCE_LOW);
        la.setDescription("Garde Lorvitia à l’écoute quand l’écran est éteint.");
        la.setShowBadge(false);
        // Calling this on every start is harmless, because creating an existing channel does not
        // reset the importance the user chose.
        nm.createNotificationChannel(la);

        NotificationChannel lm = new NotificationChannel(MSG_CH, "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        lm.setDescription("Une note ou une vague reçue pendant que Lorvitia écoute.");
        nm.createNotificationChannel(lm);
    }

    /** Taps opening the app. */
    private static PendingIntent open(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Both notifications use request code 0 and the same intent, so they share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes it in place.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, 0, i, f);
    }

    /** Persistent "listening" notification, minimized and discreet. */
    private static Notification listen(Context ctx) {
        return new NotificationCompat.Builder(ctx, LISTEN_CH)
                .setSmallIcon(R.drawable.ic_stat_onde)
                .setColor(0xFF3EC8FF) // accent Lorvitia, for the status bar glyph
                .setContentTitle("Lorvitia")
                .setContentText("À l'écoute…")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(open(ctx))
                // From Android 12, lets the notification appear at once rather than about 10 s later.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .build();
    }

    /** Message notification, dismissed when tapped. */
    private static Notification message(Context ctx, String title, String body) {
        return new NotificationCompat.Builder(ctx, MSG_CH)
                .setSmallIcon(R.drawable.ic_stat_onde)
                .setColor(0xFF3EC8FF)
                .setContentTitle((title == null || title.isEmpty()) ? "Lorvitia" : title)
                .setContentText(body == null ? "" : body)
                .setAutoCancel(true)
                .setContentIntent(open(ctx))
                .build();
    }
}
