/*
 * Plays an encoded recording held in a byte array through MediaPlayer, as media or, when off is
 * true and no headset is connected, through the earpiece in communication mode. play() releases
 * any earlier player, sets attributes and routing, prepares asynchronously, then starts and
 * schedules a 200 ms tick that reports position and duration in seconds through Out. The field mp
 * is shared state: each listener compares it with its own player, so once stop() clears it,
 * callbacks from a released player do nothing. Completion, error or a setup failure goes through
 * finish(), which stops, restores the normal mode if routeEar changed it, and reports the end.
 * watch() separately handles the proximity sensor and a screen-off wake lock.
 */
package app.lorvitia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/* Lecture d'un enregistrement tenu en mémoire, soit au haut-parleur
   (usage média), soit à l'écouteur téléphonique comme pendant un appel
   (mode communication, combiné).  Le capteur de proximité signale
   l'approche de l'oreille et éteint l'écran. */
final class EarPlayer {

    interface Out {
        /**
         * Position and duration arrive in seconds, converted from the player's milliseconds.
         */
        void time(int id, double pos, double dur);
        /**
         * finished is true on normal completion, false on a player error or a setup exception in
         * play().
         */
        void end(int id, boolean finished);
        void near(boolean isNear); // true : l'appareil est près de l'oreille
    }

    private final Context ctx;
    private final Out out;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private int id;
    private boolean routed;  // le mode appel a été posé par routeEar
    private SensorManager sensors;
    private SensorEventListener proxListener;
    private PowerManager.WakeLock screenOff;

    /**
     * Reposts itself every 200 ms as long as mp is set, even while paused, but only reports while
     * playing; stop() removes it and a null mp ends the chain.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            MediaPlayer p = mp;
            if (p == null) return;
            try {
                if (p.isPlaying()) out.time(id, p.getCurrentPosition() / 1000.0,
                        p.getDuration() / 1000.0);
            } catch (Exception ignored) {}
            handler.postDelayed(this, 200);
        }
    };

    EarPlayer(Context c, Out o) {
        ctx = c.getApplicationContext();
        out = o;
    }

    // un casque ou des écouteurs sont-ils branchés ?
    boolean headset() {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        // The first output of any listed type returns true; the BLE headset constant is only
        // checked on API 31 and later.
        AudioDeviceInfo[] devs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo d : devs) {
            int t = d.getType();
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
            if (Build.VERSION.SDK_INT >= 31
                    && t == AudioDeviceInfo.TYPE_BLE_HEADSET) return true;
        }
        return false;
    }

    // le réglage téléphonique : mode appel + combiné (oreille), ou le
    // remettre en mode normal.  Ne touche au mode que si besoin.
    void routeEar(boolean off) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            if (off) {
                // With a headset, routed stays false, so a later routeEar(false) leaves the mode
                // alone; attrs() picks media usage in the same case.
                if (headset()) return; // casque : on reste média
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= 31) {
                    // choisit le combiné comme appareil de communication
                    for (AudioDeviceInfo d :
                            am.getAvailableCommunicationDevices()) {
                        if (d.getType()
                                == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            am.setCommunicationDevice(d);
                            break;
                        }
                    }
                } else {
                    am.setSpeakerphoneOn(false);
                }
                // Only set here, so restoring the mode below happens only after this method
                // changed it.
                routed = true;
            } else if (routed) {
                // The communication device is cleared before returning to MODE_NORMAL, undoing the
                // two steps in reverse order.
                if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice();
                am.setMode(AudioManager.MODE_NORMAL);
                routed = false;
            }
        } catch (Exception ignored) {}
    }

    // l'usage du son : écouteur sans casque → appel, sinon → média.
    AudioAttributes attrs(boolean off) {
        // With off true and no headset, usage is voice communication; with off true and a headset,
        // or with off false, it is media.
        return new AudioAttributes.Builder()
                .setUsage(off
                        ? (headset() ? AudioAttributes.USAGE_MEDIA
                                : AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    // source en mémoire : lit les octets tels quels, sans passer par un
    // fichier.
    private static final class Bytes extends MediaDataSource {
        private final byte[] data;
        Bytes(byte[] d) { data = d; }
        @Override public int readAt(long pos, byte[] buf, int off, int n) {
            if (pos >= data.length) return -1;
            // With 1000 bytes, pos 900 and n 512, c is 100; a read at or past the end returns -1.
            int c = (int) Math.min(n, data.length - pos);
            System.arraycopy(data, (int) pos, buf, off, c);
            return c;
        }
        @Override public long getSize() { return data.length; }
        @Override public void close() {}
    }

    void play(final int id, byte[] enc, final double from, final boolean off) {
        // Releases any current player and restores the audio mode before the new one is built.
        stop();
        this.id = id;
        final MediaPlayer p = new MediaPlayer();
        // Set before the listeners are attached so their mp comparisons match this player.
        mp = p;
        try {
            p.setAudioAttributes(attrs(off));
            p.setDataSource(new Bytes(enc));
            // The mode is changed before prepareAsync, so playback starts already routed to the
            // earpiece.
            if (off) routeEar(true);
            p.setOnPreparedListener(pp -> {
                // Ignores a prepare that finishes after this player has been replaced or stopped.
                if (mp != pp) return;
                // from is in seconds: 1.5 becomes 1500 ms; 0 or less starts at the beginning.
                if (from > 0) pp.seekTo((int) (from * 1000));
                pp.start();
                handler.removeCallbacks(tick);
                handler.post(tick);
            });
            p.setOnCompletionListener(pp -> finish(pp, true));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            p.setOnErrorListener((pp, w, x) -> { finish(pp, false); return true; });
            p.prepareAsync();
        } catch (Exception e) {
            // mp still equals p here, so finish() releases it and reports end(id, false).
            finish(p, false);
        }
    }

    boolean busy() { return mp != null; }

    void pause() {
        try {
            MediaPlayer p = mp;
            if (p != null && p.isPlaying()) p.pause();
        } catch (Exception ignored) {}
    }

    void resume() {
        try {
            MediaPlayer p = mp;
            if (p != null) {
                // Errors from the player here are swallowed, leaving the state unchanged.
                p.start(); // pause() garde le lecteur préparé
                handler.removeCallbacks(tick);
                handler.post(tick);
            }
        } catch (Exception ignored) {}
    }

    void seek(double s) {
        try {
            MediaPlayer p = mp;
            if (p != null) p.seekTo((int) (s * 1000));
        } catch (Exception ignored) {}
    }

    /**
     * Returns 0 when there is no player or the call throws.
     */
    double position() {
        try {
            MediaPlayer p = mp;
            return p != null ? p.getCurrentPosition() / 1000.0 : 0;
        } catch (Exception e) { return 0; }
    }

    void stop() {
        handler.removeCallbacks(tick);
        MediaPlayer p = mp; // effacé d'abord : les rappels s'éteignent
        mp = null;
        if (p != null) try { p.release(); } catch (Exception ignored) {}
        // Does nothing unless routeEar(true) set the communication mode.
        routeEar(false);
    }

    private void finish(MediaPlayer p, boolean ok) {
        // A late callback from an earlier player cannot stop or report the current one.
        if (mp != p) return;
        // Captures the id reported in out.end() after stop() releases the player.
        final int i = id;
        stop();
        out.end(i, ok);
    }

    // le capteur de proximité signale l'oreille ; l'écran s'éteint à
    // l'approche pour que le tactile ne réagisse pas contre la joue.
    void watch(boolean on) {
        if (on) {
            // Calling watch(true) again while already registered changes nothing.
            if (proxListener != null) return;
            sensors = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor s = sensors != null
                    ? sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
            if (s == null) return; // pas de capteur : rien à surveiller
            // Caps the threshold at 5 or the sensor's maximum range; with a maximum of 1.0, a
            // reading of 0 counts as near and 1.0 as far, because the test is strict.
            final float near = Math.min(5.0f, s.getMaximumRange());
            proxListener = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    out.near(e.values.length > 0 && e.values[0] < near);
                }
                @Override public void onAccuracyChanged(Sensor x, int a) {}
            };
            sensors.registerListener(proxListener, s, SensorManager.SENSOR_DELAY_NORMAL);
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isWakeLockLevelSupported(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                screenOff = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lorvitia:oreille");
                // The timeout releases the lock by itself even if watch(false) is never called.
                screenOff.acquire(30 * 60 * 1000L); // au plus 30 minutes
            }
        } else {
            // Unregisters the listener and releases the wake lock only if it is still held; both
            // fields are cleared so watch(true) can register again.
            if (sensors != null && proxListener != null)
                sensors.unregisterListener(proxListener);
            proxListener = null;
            if (screenOff != null) {
                try { if (screenOff.isHeld()) screenOff.release(); }
                catch (Exception ignored) {}
                screenOff = null;
            }
        }
    }
}
