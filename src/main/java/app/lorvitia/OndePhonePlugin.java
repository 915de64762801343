/*
 * Connects a web page to Android device features as a Capacitor plugin: NFC reading and card
 * emulation, Bluetooth and local-network proximity, a local Wi-Fi link, audio playback, speech,
 * biometrics, a keystore-backed cipher, media picking and sharing, and conversation notifications.
 * Page calls arrive as plugin methods that resolve their call, often after hopping to the main
 * looper through meetHandler or to a worker thread. Device events go back to the page as named
 * listener events. The lifecycle hooks drive the shared state: resume sets foreground, restarts
 * the NFC alternation or the dedicated reader and wakes the LAN channel, while pause stops them
 * and starts a background heartbeat. A static weak reference to the loaded instance lets static
 * hooks such as wakePage and tokenChanged reach the page.
 */
package app.lorvitia;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The aliases are chosen at run time by nearAlias and linkAlias. Bluetooth proximity uses "near"
 * on Android 12 and later and "nearOld" before that. The local link uses "link" from API 33 and
 * otherwise also falls back to "nearOld".
 */
@CapacitorPlugin(
  name = "OndePhone",
  permissions = {
    // Proximité Bluetooth (Android 12+) : scan, publicité, connexion.
    @Permission(
      alias = "near",
      strings = {
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_ADVERTISE",
        "android.permission.BLUETOOTH_CONNECT",
      }
    ),
    // Android 11 et moins : la proximité passe par la localisation.
    @Permission(alias = "nearOld", strings = { "android.permission.ACCESS_FINE_LOCATION" }),
    // Android 13+ : Wi-Fi local (linkOpen / linkJoin).
    @Permission(alias = "link", strings = { "android.permission.NEARBY_WIFI_DEVICES" }),
  }
)
public class OndePhonePlugin
  extends Plugin
  implements NfcAdapter.ReaderCallback, NearRadio.Sink {

  // Préférences où le code est gardé.
  static final String PREFS = "onde_phone";
  // The same key names the stored preference and the setCode call argument; stepMeet reads it back
  // to offset the NFC alternation.
  static final String KEY_CODE = "code";

  // Command frames that readIso sends in this order; each reply must end in the success status
  // checked by swOk, or the read stops.
  private static final byte[] SELECT_AID = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01, 0x00 };
  private static final byte[] SELECT_CC = { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x03 };
  private static final byte[] SELECT_NDEF = { 0x00, (byte) 0xA4, 0x00, 0x0C, 0x02, (byte) 0xE1, 0x04 };

  // True while the page holds a dedicated read started by startRead; meetTick, stepMeet, startMeet
  // and prefer all do nothing while it is set.
  private boolean reading = false;
  // Alternance lecteur / émission tant que l'appli est au premier plan.
  private boolean meetOn = false;
  // Phase that stepMeet last applied, true for reader and false for emulation; stopMeet resets it.
  private boolean meetReading = false;
  // False until stepMeet first applies a phase after startMeet or stopMeet, so the first tick
  // always switches the radio even if the phase matches the stale value.
  private boolean meetSet = false;
  // Last data URI kept by captureLaunch; the launchUrl method returns it, and captureLaunch
  // compares against it so the same URI is not announced twice.
  private String launchUrl = "";
  // Main-looper handler that runs the NFC tick and also serializes ear-player, video, LAN and link
  // work onto the main thread.
  private final Handler meetHandler = new Handler(Looper.getMainLooper());
  // A separate handler, so removing the heartbeat never cancels queued meet ticks or other
  // meetHandler work.
  private final Handler beatHandler = new Handler(Looper.getMainLooper());

  // En arrière-plan, réveille la page toutes les BEAT_MS.
  private final Runnable beat = new Runnable() {
    // The chain ends on its own as soon as foreground turns true; handleOnResume also removes any
    // beat already queued.
    @Override public void run() {
      if (foreground) {
        return;
      }
      notifyListeners("beat", new JSObject());
      beatHandler.postDelayed(this, BEAT_MS);
    }
  };

  // The first beat arrives 6 s after pause, then one every 6 s for as long as the app stays in the
  // background.
  private static final long BEAT_MS = 6000;

  // Reposts itself every 700 ms; returning early when meetOn is cleared or a dedicated read starts
  // ends the loop even without removeCallbacks.
  private final Runnable meetTick = new Runnable() {
    @Override public void run() {
      if (!meetOn || reading) return;
      stepMeet();
      meetHandler.postDelayed(this, 700);
    }
  };

  // Last tag text and its elapsedRealtime stamp, used by onTagDiscovered to drop repeats within
  // 2000 ms.
  private String last = "";
  private long lastAt = 0;

  // Bluetooth proximity; this plugin is its sink and receives onPerson and onNote.
  private final NearRadio near = new NearRadio(this);

  // Local Wi-Fi link; lan is the local-network channel, whose sink turns peers, departures and
  // notes into "lan", "lanGone" and "parcel" events.
  private final LinkWifi link = new LinkWifi();
  private final LanRadio lan = new LanRadio(new LanRadio.Sink() {
    // Null fields become empty strings through str, so the page always receives every key.
    @Override public void onLan(String id, String name, String x, String y, String host, int port) {
      JSObject o = new JSObject();
      o.put("id", str(id)); o.put("name", str(name)); o.put("x", str(x));
      o.put("y", str(y)); o.put("host", str(host)); o.put("port", port);
      notifyListeners("lan", o);
    }
    @Override public void onLanGone(String id) {
      JSObject o = new JSObject();
      o.put("id", str(id));
      notifyListeners("lanGone", o);
    }
    // The ack token travels with the note and comes back through lanAck with the page's verdict; a
    // failure to notify is swallowed so the channel keeps running.
    @Override public void onLanNote(String text, String ack) {
      try {
        JSObject o = new JSObject();
        o.put("body", str(text)); o.put("ack", str(ack));
        notifyListeners("parcel", o);
      } catch (RuntimeException e) { /* page perdue */ }
    }
  });
  private static String str(String s) { return s == null ? "" : s; }
  // Static and weak, so static hooks can find the current plugin without keeping it alive; load
  // sets it and handleOnDestroy clears it only if it still points to this instance.
  private static WeakReference<OndePhonePlugin> live = new WeakReference<>(null);
  // True between startSeek and stopSeek; nearReady uses it to choose between a full seek and
  // advertising only.
  private boolean seeking = false;
  // Vrai tant que l'appli est au premier plan.
  private volatile boolean foreground = false;
  // Page-controlled switch for the NFC alternation, on by default; setNfc, stopRead and
  // handleOnResume consult it.
  private boolean nfcOn = true;
  private boolean lanStay = false;
  // LAN identity used by wake and ensureListening; setLan replaces all four fields at once,
  // rememberLan updates them one by one, and they stay empty until one of them runs.
  private String lanId = "";
  private String lanName = "";
  private String lanX = "";
  private String lanY = "";

  // Registers the link-down hook once per instance, so a dropped link always reaches the page as a
  // "pontDown" event.
  public OndePhonePlugin() {
    link.setDown(() -> {
      JSObject o = new JSObject();
      o.put("down", true);
      notifyListeners("pontDown", o);
    });
  }

  // Garde l'écran allumé pendant l'enregistrement et prévient le service du micro.
  @PluginMethod
  public void recording(PluginCall call) {
    // Window flags are changed on the UI thread. The service call is best-effort, so the call
    // resolves whether or not it fails, and also when there is no activity.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    Activity a = getActivity();
    if (a != null) a.runOnUiThread(() -> {
      if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    });
    try { ListenService.mic(getContext(), on); } catch (RuntimeException e) { /* best-effort */ }
    call.resolve();
  }

  @Override
  public void load() {
    // Set first, so that static hooks find this instance as soon as it loads.
    live = new WeakReference<>(this);
    // Aucun export ni média d'un passage précédent ne survit au lancement.
    clearExportFiles();
    VideoKit.clear(getContext());
    // L'intention de notification a pu précéder le plugin.
    Activity act = getActivity();
    // A notification tap that launched the app is consumed here, because handleOnNewIntent only
    // sees intents that arrive later.
    if (act != null) takeNotifIntent(act.getIntent());
  }

  // Tap sur une notification de conversation : transmis à la page, puis consommé.
  private boolean takeNotifIntent(Intent it) {
    // Returns true for any conversation action, even one without a peer, so handleOnNewIntent
    // stops processing the intent.
    if (it == null || !ConvNotif.ACTION.equals(it.getAction())) return false;
    String peer = it.getStringExtra(ConvNotif.EXTRA_PEER);
    String act = it.getStringExtra(ConvNotif.EXTRA_ACT);
    // Clearing the action makes the same Intent object a no-op if it is inspected again, for
    // example by a later load.
    it.setAction(null);
    if (peer != null && !peer.isEmpty()) {
      JSObject o = new JSObject();
      o.put("peer", peer);
      o.put("act", act == null ? "open" : act);
      // Sent as a retained event, so a page that registers its listener later still receives the
      // tap.
      notifyListeners("notifAction", o, true);
    }
    return true;
  }

  // --- Lecteur d'oreille (EarPlayer) -------------------------------------------
  // Créé au premier appel.
  private EarPlayer earPlayer;

  // Built lazily on the first call from main-thread code. Its callbacks forward playback time, end
  // of playback and proximity as "earTime", "earEnd" and "near". spoken checks earPlayer directly
  // so that it never creates one.
  private EarPlayer ear() {
    if (earPlayer == null) {
      earPlayer = new EarPlayer(getContext(), new EarPlayer.Out() {
        @Override public void time(int id, double s, double d) {
          JSObject o = new JSObject();
          o.put("id", id); o.put("pos", s); o.put("dur", d);
          notifyListeners("earTime", o);
        }
        @Override public void end(int id, boolean finished) {
          JSObject o = new JSObject();
          o.put("id", id); o.put("finished", finished);
          notifyListeners("earEnd", o);
        }
        // This "near" event carries only a boolean, while onPerson uses the same event name with
        // an id, a name and coordinates.
        @Override public void near(boolean v) {
          JSObject o = new JSObject();
          o.put("near", v);
          notifyListeners("near", o);
        }
      });
    }
    return earPlayer;
  }

  // Joue un audio (octets en base64).
  @PluginMethod
  public void earPlay(PluginCall call) {
    // Decoding runs on the calling thread; invalid base64 and empty data both reject "audio"
    // before anything is queued. The "ear" option defaults to true.
    final int id = call.getInt("id", 0);
    final double from = call.getDouble("from", 0.0);
    final boolean ear = Boolean.TRUE.equals(call.getBoolean("ear", true));
    byte[] bytes;
    try {
      bytes = Base64.decode(call.getString("data", ""), Base64.DEFAULT);
    } catch (Exception e) {
      call.reject("audio"); return;
    }
    if (bytes.length == 0) { call.reject("audio"); return; }
    // Playback starts on the main looper, and the reply reports whether a headset is connected at
    // that moment.
    meetHandler.post(() -> {
      ear().play(id, bytes, from, ear);
      JSObject o = new JSObject();
      o.put("headset", ear().headset());
      call.resolve(o);
    });
  }

  // Pause, resume, seek, stop and proxWatch all post to the main looper, so they run after any
  // earPlay queued before them.
  @PluginMethod
  public void earPause(PluginCall call) {
    meetHandler.post(() -> { ear().pause(); call.resolve(); });
  }

  @PluginMethod
  public void earResume(PluginCall call) {
    meetHandler.post(() -> { ear().resume(); call.resolve(); });
  }

  @PluginMethod
  public void earSeek(PluginCall call) {
    final double pos = call.getDouble("pos", 0.0);
    meetHandler.post(() -> { ear().seek(pos); call.resolve(); });
  }

  @PluginMethod
  public void earStop(PluginCall call) {
    meetHandler.post(() -> {
      // Position rendue à la page avant l'arrêt.
      JSObject o = new JSObject();
      o.put("pos", ear().position());
      ear().stop();
      call.resolve(o);
    });
  }

  @PluginMethod
  public void proxWatch(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Turns the ear player's proximity watch on or off; readings reach the page as "near" events
    // with a boolean.
    meetHandler.post(() -> { ear().watch(on); call.resolve(); });
  }

  // --- Média local -------------------------------------------------------------

  private File vidCapture; // destination demandée à l'appareil photo ; null = galerie

  // Galerie ou appareil photo. options: { capture, any, photo, front }.
  @PluginMethod
  public void vidPick(PluginCall call) {
    // Photo takes precedence over capture, and capture over picking; "front" applies only to the
    // photo branch and "any" only to the gallery branch.
    boolean capture = Boolean.TRUE.equals(call.getBoolean("capture", false));
    boolean any = Boolean.TRUE.equals(call.getBoolean("any", false));
    boolean photo = Boolean.TRUE.equals(call.getBoolean("photo", false));
    boolean front = Boolean.TRUE.equals(call.getBoolean("front", false));
    Intent it;
    if (photo) {
      // The camera writes straight into a fresh file shared through the FileProvider, with read
      // and write grants for the camera app.
      vidCapture = VideoKit.fresh(getContext(), ".jpg");
      Uri out = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", vidCapture);
      it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, out)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // Caméra frontale : extras reconnus selon les constructeurs.
      if (front) {
        it.putExtra("android.intent.extras.CAMERA_FACING", 1);
        it.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        it.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
      }
    } else if (capture) {
      vidCapture = VideoKit.fresh(getContext(), "");
      Uri out = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", vidCapture);
      // Video recording is capped at 300 seconds.
      it = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, out)
        .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else {
      // Null tells vidPicked to read the content URI returned in the result instead of a known
      // file.
      vidCapture = null;
      it = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
      if (any) {
        it.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
      } else {
        it.setType("video/*");
      }
    }
    try {
      // If no app can handle the intent, the call rejects "aucune appli"; otherwise the result
      // comes back to vidPicked.
      startActivityForResult(call, it, "vidPicked");
    } catch (Exception e) {
      call.reject("aucune appli");
    }
  }

  @ActivityCallback
  private void vidPicked(PluginCall call, ActivityResult r) {
    // Without a saved call there is nothing to answer.
    if (call == null) return;
    JSObject out = new JSObject();
    // Annulé : la page reçoit un kind vide.
    if (r.getResultCode() != Activity.RESULT_OK) {
      // A cancelled camera run deletes the destination file it had prepared.
      if (vidCapture != null) vidCapture.delete();
      out.put("kind", "");
      call.resolve(out); return;
    }
    Uri uri = (r.getData() == null) ? null : r.getData().getData();
    // The destination is taken and cleared before the thread starts, so a new vidPick cannot
    // change which file this result reads.
    final File dest = vidCapture;
    vidCapture = null;
    // Copie et analyse hors du fil principal.
    new Thread(() -> {
      try {
        File src; String mime;
        // An empty or missing destination file falls back to the URI in the result, which is
        // copied into app storage first.
        if (dest != null && dest.length() > 0) {
          // Destination connue : l'extension donne le type.
          src = dest;
          mime = dest.getName().endsWith(".jpg") ? "image/jpeg" : "video/mp4";
        } else {
          if (uri == null) throw new Exception("rien");
          mime = getContext().getContentResolver().getType(uri);
          if (mime == null) mime = "";
          // The suffix only separates images (".img") from everything else (".src"); an unknown
          // type becomes "" and is then treated as a video.
          String ends = mime.startsWith("image/") ? ".img" : ".src";
          src = VideoKit.copy(getContext(), uri, ends);
        }
        out.put("path", src.getAbsolutePath());
        out.put("size", src.length());
        if (mime.startsWith("image/")) {
          out.put("kind", "image");
        } else {
          // probe returns width, height and duration at indices 0, 1 and 2; width and height are
          // truncated to int.
          double[] info = VideoKit.probe(src);
          out.put("kind", "video");
          out.put("width", (int) info[0]);
          out.put("height", (int) info[1]);
          out.put("duration", info[2]);
        }
        call.resolve(out);
      } catch (Exception e) {
        // Any failure, including a missing URI ("rien"), a failed copy or a failed probe, rejects
        // "lecture".
        call.reject("lecture");
      }
    }).start();
  }

  // Journal de la page, tronqué à 300 caractères.
  @PluginMethod
  public void log(PluginCall call) {
    String msg = call.getString("msg", "");
    // Null becomes empty, and longer messages keep only their first 300 characters.
    Log.i("LorvitiaJS", msg == null ? "" : msg.length() > 300 ? msg.substring(0, 300) : msg);
    call.resolve();
  }

  @PluginMethod
  public void vidPrepare(PluginCall call) {
    String path = call.getString("path", "");
    // own returns null for a path it refuses, which rejects "fichier"; the log line records either
    // outcome.
    File src = VideoKit.own(getContext(), path);
    Log.i("Lorvitia", "vidPrepare " + (src == null ? "refusé " + path : src.getName() + " " + src.length()));
    if (src == null) { call.reject("fichier"); return; }
    final boolean high = Boolean.TRUE.equals(call.getBoolean("high", false));
    // Progress goes out as "vidProgress" events while the call stays pending. On success the
    // source file is deleted and the reply describes the prepared file; on failure the reason
    // passes through as the reject message.
    meetHandler.post(() -> VideoKit.prepare(getContext(), src, high, p -> {
      JSObject o = new JSObject();
      o.put("progress", p);
      notifyListeners("vidProgress", o);
    }, new VideoKit.Done() {
      @Override public void ok(File file, int w, int h, double d) {
        src.delete();
        JSObject o = new JSObject();
        o.put("path", file.getAbsolutePath());
        o.put("size", file.length());
        o.put("width", w);
        o.put("height", h);
        o.put("duration", d);
        call.resolve(o);
      }
      @Override public void fail(String why) {
        call.reject(why);
      }
    }));
  }

  // Un chemin : efface ce fichier ; sans chemin : vide tout.
  @PluginMethod
  public void vidDrop(PluginCall call) {
    // A null path clears everything, the same as an empty one; a path that own refuses is ignored,
    // but the call still resolves.
    String path = call.getString("path", "");
    if (path != null && !path.isEmpty()) {
      File f = VideoKit.own(getContext(), path);
      if (f != null) f.delete();
    } else {
      VideoKit.clear(getContext());
    }
    call.resolve();
  }

  // Ouvre un lien http(s) dans le navigateur.
  @PluginMethod
  public void openLink(PluginCall call) {
    Uri uri = Uri.parse(call.getString("url", ""));
    String scheme = uri.getScheme();
    if (uri.getHost() == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
      call.reject("lien refusé");
      return;
    }
    // NEW_TASK lets the browser start even from a context that is not an activity; BROWSABLE
    // limits the choice to apps that accept browser links.
    Intent it = new Intent(Intent.ACTION_VIEW, uri)
      .addCategory(Intent.CATEGORY_BROWSABLE)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(it);
      call.resolve();
    } catch (Exception e) {
      call.reject("aucun navigateur");
    }
  }

  @PluginMethod
  public void notifyConv(PluginCall call) {
    // Missing fields default to empty, except the preview mode, which defaults to "type".
    ConvNotif.show(getContext(), call.getString("peer", ""), call.getString("name", ""),
      call.getString("line", ""), call.getString("avatar", ""), call.getString("preview", "type"),
      call.getString("extra", ""));
    call.resolve();
  }

  @PluginMethod
  public void clearConv(PluginCall call) {
    ConvNotif.clear(getContext(), call.getString("peer", ""));
    call.resolve();
  }

  @PluginMethod
  public void convPriority(PluginCall call) {
    JSObject out = new JSObject();
    out.put("priority", ConvNotif.isPriority(getContext(), call.getString("peer", "")));
    // "supported" reflects only the API level (Android 11 and later), whatever the peer.
    out.put("supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    call.resolve(out);
  }

  @PluginMethod
  public void convSettings(PluginCall call) {
    Activity a = getActivity();
    if (a == null) { call.reject("activité absente"); return; }
    String peer = call.getString("peer", "");
    String name = call.getString("name", "");
    String avatar = call.getString("avatar", "");
    // The settings screen opens on the UI thread, and the call resolves right away without waiting
    // for it.
    a.runOnUiThread(() -> ConvNotif.openSettings(a, peer, name, avatar));
    call.resolve();
  }

  // Deletes the files in cache/export but not the directory; a missing directory makes listFiles
  // return null, and nothing happens.
  private void clearExportFiles() {
    try {
      File[] files = new File(getContext().getCacheDir(), "export").listFiles();
      if (files != null) for (File f : files) f.delete();
    } catch (Exception e) { /* rien à effacer */ }
  }

  @PluginMethod
  public void clearExport(PluginCall call) {
    clearExportFiles();
    call.resolve();
  }

  // Masque l'aperçu de l'appli dans les récents.
  @PluginMethod
  public void secureRecents(PluginCall call) {
    // From API 33 only the recents screenshot is turned off. Older versions fall back to
    // FLAG_SECURE, which also blocks screenshots of the live window.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    Activity a = getActivity();
    if (a != null) a.runOnUiThread(() -> {
      if (Build.VERSION.SDK_INT >= 33) {
        a.setRecentsScreenshotEnabled(!on);
        return;
      }
      if (on) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    });
    call.resolve();
  }

  // Réveille la page ; renvoie vrai si l'appli est au premier plan.
  static boolean wakePage() {
    // The event is posted to the main looper, but foreground is returned at once, so the result
    // does not wait for the page.
    OndePhonePlugin plugin = live.get();
    // With no instance or no bridge, it returns false without posting anything.
    if (plugin == null || plugin.getBridge() == null) return false;
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        plugin.notifyListeners("wake", new JSObject());
      } catch (RuntimeException e) { /* page perdue */ }
    });
    return plugin.foreground;
  }

  // Unlike tokenChanged and wakePage, it notifies on the caller's thread.
  static void permitsChanged() {
    OndePhonePlugin plugin = live.get();
    if (plugin == null) return;
    plugin.notifyListeners("permits", new JSObject());
  }

  // A null token is sent as an empty string, posted to the main looper.
  static void tokenChanged(String token) {
    OndePhonePlugin plugin = live.get();
    if (plugin == null) return;
    JSObject o = new JSObject();
    o.put("token", token == null ? "" : token);
    new Handler(Looper.getMainLooper()).post(() -> plugin.notifyListeners("pushToken", o));
  }

  @PluginMethod
  public void pushToken(PluginCall call) {
    JSObject out = new JSObject();
    try {
      // Failed tasks and null results resolve with an empty token instead of rejecting; an
      // exception thrown while asking gets the same reply.
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
        out.put("token", task.isSuccessful() && task.getResult() != null ? task.getResult() : "");
        call.resolve(out);
      });
    } catch (Exception e) {
      out.put("token", "");
      call.resolve(out);
    }
  }

  @PluginMethod
  public void setCode(PluginCall call) {
    // The trimmed code is stored even when the prefix check fails. "ok" only reports whether it
    // starts with "lorvitia:" or "onde:", ignoring case; for example " ONDE:abc " is stored as
    // "ONDE:abc" with ok true.
    String code = call.getString(KEY_CODE, "");
    String s = (code != null ? code : "").trim();
    // commit writes synchronously, so the next stepMeet tick, which reads the same preference,
    // already sees the new code.
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CODE, s).commit();
    JSObject out = new JSObject();
    out.put("ok", s.regionMatches(true, 0, "lorvitia:", 0, 9) || s.regionMatches(true, 0, "onde:", 0, 5));
    call.resolve(out);
  }

  @PluginMethod
  public void startListen(PluginCall call) {
    ListenService.start(getContext());
    call.resolve();
  }

  @PluginMethod
  public void ping(PluginCall call) {
    // Any pending wake is cancelled before the ping is posted; the title has a default and the
    // body and peer default to empty.
    ListenService.cancelWake(getContext());
    ListenService.ping(getContext(), call.getString("title", "Lorvitia"), call.getString("body", ""),
      call.getString("peer", ""));
    call.resolve();
  }

  @PluginMethod
  public void startRead(PluginCall call) {
    // The flag is set before stopping the alternation, so a tick that is already queued returns
    // instead of reopening emulation. "ok" is false when there is no activity or NFC is missing or
    // off.
    reading = true;
    stopMeet();
    boolean ok = enableReader();
    JSObject out = new JSObject();
    out.put("ok", ok);
    call.resolve(out);
  }

  @PluginMethod
  public void stopRead(PluginCall call) {
    // The alternation resumes only if NFC is still switched on.
    reading = false;
    disableReader();
    if (nfcOn) startMeet();
    call.resolve();
  }

  @PluginMethod
  public void setNfc(PluginCall call) {
    // Only an explicit false switches NFC off, so a missing "on" counts as true.
    // NdefService.present follows the switch but stays false in the background.
    boolean off = Boolean.FALSE.equals(call.getBoolean("on", true));
    nfcOn = !off;
    NdefService.present = !off && foreground;
    if (!nfcOn) {
      stopMeet();
      // A dedicated read keeps its reader mode even when NFC is switched off.
      if (!reading) disableReader();
    } else if (foreground && !reading) {
      startMeet();
    }
    JSObject out = new JSObject();
    out.put("on", nfcOn);
    call.resolve(out);
  }

  // État des radios : Wi-Fi, Bluetooth, NFC.
  @PluginMethod
  public void radios(PluginCall call) {
    // An exception from either isEnabled counts as off. The "bluetoothThere" and "nfcThere" keys
    // separate missing hardware from a disabled radio.
    JSObject out = new JSObject();
    BluetoothAdapter bt = bluetoothAdapter();
    NfcAdapter nfc = adapter();
    boolean nfcThere = nfc != null;
    boolean btEnabled;
    if (bt != null) {
      try { btEnabled = bt.isEnabled(); } catch (Exception e) { btEnabled = false; }
    } else {
      btEnabled = false;
    }
    boolean nfcEnabled;
    if (nfcThere) {
      try { nfcEnabled = nfc.isEnabled(); } catch (Exception e) { nfcEnabled = false; }
    } else {
      nfcEnabled = false;
    }
    out.put("wifi", wifiOn());
    out.put("bluetoothThere", bt != null);
    out.put("bluetooth", btEnabled);
    out.put("nfcThere", nfcThere);
    out.put("nfc", nfcEnabled);
    call.resolve(out);
  }

  @PluginMethod
  public void openRadio(PluginCall call) {
    // The quick request or panel is tried first, then the full settings screen; an unknown
    // "which", or a missing activity, gives ok false.
    String which = call.getString("which", "");
    AppCompatActivity activity = getActivity();
    JSObject out = new JSObject();
    if (activity != null && which != null && !which.isEmpty()) {
      out.put("ok", startRadio(activity, which) || startRadioFallback(activity, which));
      call.resolve(out);
      return;
    }
    out.put("ok", false);
    call.resolve(out);
  }

  @PluginMethod
  public void batteryNow(PluginCall call) {
    JSObject out = new JSObject();
    out.put("battery", batteryFree());
    call.resolve(out);
  }

  @PluginMethod
  public void launchUrl(PluginCall call) {
    JSObject out = new JSObject();
    out.put("url", launchUrl == null ? "" : launchUrl);
    call.resolve(out);
  }

  // --- Proximité Bluetooth -----------------------------------------------------

  /** Identité posée avant de s'annoncer. */
  @PluginMethod
  public void setNear(PluginCall call) {
    // The identity is set on every call, but advertising and watching start only when this
    // version's proximity permission is granted; "ok" is always true.
    near.setIdentity(
      getContext(),
      call.getString("id", ""),
      call.getString("name", ""),
      call.getString("x", ""),
      call.getString("y", "")
    );
    JSObject out = new JSObject();
    if (nearPermitted()) {
      near.startAdvert();
      near.watch();
      out.put("advertising", true);
    } else {
      out.put("advertising", false);
    }
    out.put("ok", true);
    call.resolve(out);
  }

  /** Ouvrir la recherche et scanner. */
  @PluginMethod
  public void startSeek(PluginCall call) {
    // Both channels open before the permission check, so a grant that arrives through nearReady
    // can continue the seek.
    seeking = true;
    near.setOpen(true);
    lan.setOpen(true);
    if (!nearPermitted()) {
      requestPermissionForAlias(nearAlias(), call, "nearReady");
      return;
    }
    beginSeek(call);
  }

  @PluginMethod
  public void stopSeek(PluginCall call) {
    // Closes the search on both channels; the Bluetooth side is then eased rather than stopped,
    // while near.stop runs only in handleOnDestroy.
    seeking = false;
    near.setOpen(false);
    lan.setOpen(false);
    near.ease();
    call.resolve();
  }

  /** Envoie un message au voisin par Bluetooth ; resolve indique s'il est parti. */
  @PluginMethod
  public void sendNear(PluginCall call) {
    String pk = call.getString("id", "");
    String note = call.getString("body", "");
    // The call resolves from the callback with whether the message went out; a null id or body
    // becomes empty.
    near.send(pk == null ? "" : pk, note == null ? "" : note, sent -> {
      JSObject out = new JSObject();
      out.put("ok", sent);
      call.resolve(out);
    });
  }

  @PermissionCallback
  private void nearReady(PluginCall call) {
    // A refusal resolves ok false with reason "denied" rather than rejecting.
    if (!nearPermitted()) {
      JSObject out = new JSObject();
      out.put("ok", false);
      out.put("reason", "denied");
      call.resolve(out);
      return;
    }
    // If stopSeek ran while the permission prompt was showing, it only advertises and watches, and
    // skips the scan.
    if (!seeking) {
      near.startAdvert();
      near.watch();
      JSObject out = new JSObject();
      out.put("ok", true);
      out.put("advertising", true);
      call.resolve(out);
      return;
    }
    beginSeek(call);
  }

  @Override
  public void onPerson(String id, String name, String px, String py) {
    JSObject o = new JSObject();
    o.put("id", id);
    o.put("name", name == null ? "" : name);
    o.put("x", px == null ? "" : px);
    o.put("y", py == null ? "" : py);
    notifyListeners("near", o);
  }

  @Override
  public void onNote(String text) {
    JSObject o = new JSObject();
    o.put("body", text == null ? "" : text);
    notifyListeners("parcel", o);
  }

  /** Bluetooth allumé et autorisations accordées : annonce puis scan. */
  private void beginSeek(PluginCall call) {
    // The reasons are "off" when Bluetooth is off, "lieu" when location is off before Android 12,
    // and "unsupported" when the scan fails to start. Advertising starts before the location
    // check, so it runs even when the scan cannot.
    JSObject out = new JSObject();
    if (!near.bluetoothOn()) {
      out.put("ok", false);
      out.put("reason", "off");
      call.resolve(out);
      return;
    }
    near.startAdvert();
    // Before Android 12, Bluetooth scanning also needs location services switched on, so the scan
    // is skipped without them.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !near.locationOn()) {
      out.put("ok", false);
      out.put("reason", "lieu");
      call.resolve(out);
      return;
    }
    boolean started = near.startScan(true);
    out.put("ok", started);
    if (!started) out.put("reason", "unsupported");
    call.resolve(out);
  }

  private boolean nearPermitted() {
    return getPermissionState(nearAlias()) == PermissionState.GRANTED;
  }

  private String nearAlias() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "near" : "nearOld";
  }

  // --- Voie locale LAN ---------------------------------------------------------

  /** Identité pour la voie locale, et le réglage « stay » (faux s'il manque). */
  @PluginMethod
  public void setLan(PluginCall call) {
    // Replaces all four fields, unlike rememberLan, so a field left out of the call becomes empty.
    lanId = call.getString("id", "");
    lanName = call.getString("name", "");
    lanX = call.getString("x", "");
    lanY = call.getString("y", "");
    if (lanId == null) lanId = "";
    if (lanName == null) lanName = "";
    if (lanX == null) lanX = "";
    if (lanY == null) lanY = "";
    lanStay = Boolean.TRUE.equals(call.getBoolean("stay", false));
    lan.setStay(lanStay);
    // The channel wakes only in the foreground; otherwise handleOnResume wakes it later with these
    // values.
    if (foreground) lan.wake(getContext(), lanId, lanName, lanX, lanY);
    JSObject o = new JSObject();
    o.put("ok", true);
    call.resolve(o);
  }

  @PluginMethod
  public void lanAck(PluginCall call) {
    // Hands the ack token from a "parcel" event back with the page's verdict; a missing "ok"
    // counts as false.
    lan.ack(call.getString("ack", ""), Boolean.TRUE.equals(call.getBoolean("ok", false)));
    call.resolve();
  }

  /** Identifiants connus (au plus 2000). */
  @PluginMethod
  public void setKnown(PluginCall call) {
    // Ids past the first 2000 are ignored, and duplicates collapse. An error keeps the ids read
    // before it, possibly none, and that set is still passed to NearKey.setKnown.
    java.util.Set<String> ids = new java.util.HashSet<String>();
    try {
      com.getcapacitor.JSArray arr = call.getArray("ids");
      if (arr != null) {
        for (int i = 0; i < arr.length() && i < 2000; i++) ids.add(arr.getString(i));
      }
    } catch (Exception e) { /* liste illisible = rien de connu */ }
    NearKey.setKnown(ids);
    call.resolve();
  }

  @PluginMethod
  public void lanLocked(PluginCall call) {
    lan.setLocked(Boolean.TRUE.equals(call.getBoolean("locked", false)));
    call.resolve();
  }

  @PluginMethod
  public void startLan(PluginCall call) {
    // Needs the foreground and a non-empty id from setLan or rememberLan; otherwise it resolves
    // without doing anything.
    if (foreground && lanId != null && !lanId.isEmpty()) {
      lan.wake(getContext(), lanId, lanName, lanX, lanY);
    }
    call.resolve();
  }

  @PluginMethod
  public void stopLan(PluginCall call) {
    lan.sleep();
    call.resolve();
  }

  /** Envoie un message local à un voisin, hors du fil principal. */
  @PluginMethod
  public void sendLan(PluginCall call) {
    // Sending runs on its own thread so it does not block the caller; the result hops back to the
    // main looper before the call resolves.
    String pk = call.getString("id", "");
    String note = call.getString("body", "");
    final String fpk = pk == null ? "" : pk;
    final String fblob = note == null ? "" : note;
    new Thread(() -> {
      boolean sent = lan.send(fpk, fblob);
      meetHandler.post(() -> {
        JSObject out = new JSObject();
        out.put("ok", sent);
        call.resolve(out);
      });
    }, "onde-lan-out").start();
  }

  /** Ouvre un point d'accès Wi-Fi local ; la permission est demandée au besoin. */
  @PluginMethod
  public void linkOpen(PluginCall call) {
    // Identity fields given in the call are kept before the permission check, so the listener
    // opened later uses them.
    rememberLan(call);
    if (!linkPermitted()) {
      requestPermissionForAlias(linkAlias(), call, "linkOpenReady");
      return;
    }
    beginLinkOpen(call);
  }

  @PermissionCallback
  private void linkOpenReady(PluginCall call) {
    if (call == null) return;
    if (!linkPermitted()) { refuseLink(call); return; }
    beginLinkOpen(call);
  }

  private void beginLinkOpen(PluginCall call) {
    // Order matters: the pipe is held and a listening port is obtained before the access point
    // opens, and any failure releases the pipe again. A port of 0 or less resolves ok false with
    // why "fail".
    meetHandler.post(() -> {
      Context ctx = getContext();
      lan.holdPipe(true);
      int port = lan.ensureListening(ctx, lanId, lanName, lanX, lanY);
      if (port <= 0) {
        lan.holdPipe(false);
        finishLink(call, false, "", "", "", 0, "", "fail", 0);
        return;
      }
      // The link callback is reposted to the main looper. On success the LAN channel is bound to
      // the link's outbound network, and the page gets the ssid, password, host, local port and
      // security value.
      link.open(ctx, (ok, ssid, pass, host, sec, why) -> meetHandler.post(() -> {
        if (!ok) {
          lan.holdPipe(false);
          finishLink(call, false, "", "", "", 0, "", surfaceLinkWhy(why), 0);
          return;
        }
        lan.setLinkNet(link.outbound());
        finishLink(call, true, ssid, pass, host, port, "", "", sec);
      }));
    });
  }

  @PluginMethod
  public void linkJoin(PluginCall call) {
    // Below Android 10 it resolves ok false with why "old" and never asks for the permission.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      finishLink(call, false, "", "", "", 0, "", "old", 0); return;
    }
    if (!linkPermitted()) {
      requestPermissionForAlias(linkAlias(), call, "linkJoinReady");
      return;
    }
    beginLinkJoin(call);
  }

  @PermissionCallback
  private void linkJoinReady(PluginCall call) {
    if (call == null) return;
    if (!linkPermitted()) { refuseLink(call); return; }
    beginLinkJoin(call);
  }

  private void beginLinkJoin(PluginCall call) {
    // Port and security are read as raw numbers by callNum, so missing or non-numeric values
    // become 0.
    final String fpk = call.getString("id", "");
    final String fhost = call.getString("host", "");   // hôte de repli
    final int fport = callNum(call, "port");
    final int fsec = callNum(call, "sec");
    meetHandler.post(() -> link.join(getContext(),
      call.getString("ssid", ""), call.getString("pass", ""), fsec, (ok, ip, why) -> meetHandler.post(() -> {
      // A failed join never holds the pipe; a successful one holds it and binds the network before
      // pinning the peer.
      if (!ok) { finishLink(call, false, "", "", "", 0, "", surfaceLinkWhy(why), 0); return; }
      lan.holdPipe(true);
      lan.setLinkNet(link.outbound());
      // La passerelle du réseau rejoint, sinon l'hôte fourni.
      String gw = link.joinedGateway();
      // The gateway of the joined network wins over the host given by the page; an empty gateway
      // falls back to that host, or to "" if none was given.
      final String host = (gw != null && !gw.isEmpty()) ? gw : (fhost == null ? "" : fhost);
      lan.pin(fpk, host, fport);
      int port = lan.ensureListening(getContext(), lanId, lanName, lanX, lanY);
      // Announces the pinned peer as a "lan" event with empty name and coordinates. The reply's
      // port is this device's listening port, while the event carries the peer's port.
      emitLan(fpk, host, fport);
      JSObject o = new JSObject();
      o.put("ok", true); o.put("ip", ip == null ? "" : ip);
      o.put("port", port); o.put("host", host); o.put("why", "");
      call.resolve(o);
    })));
  }

  @PluginMethod
  public void linkPin(PluginCall call) {
    // Pins a peer on a link that already exists, without joining; the network binding is refreshed
    // first.
    final String fpk = call.getString("id", "");
    final String fhost = call.getString("host", "");
    final int fport = callNum(call, "port");
    meetHandler.post(() -> {
      lan.setLinkNet(link.outbound());
      lan.pin(fpk, fhost, fport);
      emitLan(fpk, fhost, fport);
      JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
    });
  }

  /** Referme l'accès Wi-Fi local. */
  @PluginMethod
  public void linkStop(PluginCall call) {
    // Tears down in the reverse order of setup: it stops the link, unbinds the network, unpins the
    // peer and releases the pipe. A given id is reported as "lanGone".
    final String fpk = call.getString("id", "");
    meetHandler.post(() -> {
      link.stop(getContext());
      lan.setLinkNet(null); lan.unpin(); lan.holdPipe(false);
      if (fpk != null && !fpk.isEmpty()) {
        JSObject o = new JSObject(); o.put("id", fpk);
        notifyListeners("lanGone", o);
      }
      call.resolve();
    });
  }

  /** Retient les champs d'identité non vides de l'appel. */
  private void rememberLan(PluginCall call) {
    String c = call.getString("id", "");
    String n = call.getString("name", "");
    String xv = call.getString("x", "");
    String yv = call.getString("y", "");
    if (c != null && !c.isEmpty()) lanId = c;
    if (n != null && !n.isEmpty()) lanName = n;
    if (xv != null && !xv.isEmpty()) lanX = xv;
    if (yv != null && !yv.isEmpty()) lanY = yv;
  }

  // Checks the raw permission rather than the alias state, and returns false without a context.
  private boolean linkPermitted() {
    Context ctx = getContext();
    if (ctx == null) return false;
    return ContextCompat.checkSelfPermission(ctx, linkPermission()) == PackageManager.PERMISSION_GRANTED;
  }

  private String linkAlias() {
    // Below API 33 it reuses the location alias "nearOld", matching the permission that
    // linkPermission checks.
    return Build.VERSION.SDK_INT >= 33 ? "link" : "nearOld";
  }

  private String linkPermission() {
    return Build.VERSION.SDK_INT >= 33
      ? Manifest.permission.NEARBY_WIFI_DEVICES
      : Manifest.permission.ACCESS_FINE_LOCATION;
  }

  // False when the system will not show a rationale, which makes refuseLink and surfaceLinkWhy
  // send the user to the settings screen; also false without an activity.
  private boolean canAskLinkAgain() {
    AppCompatActivity act = getActivity();
    if (act == null) return false;
    return androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(act, linkPermission());
  }

  /** Permission refusée : vers les réglages si le système ne la redemandera plus. */
  private void refuseLink(PluginCall call) {
    // Resolves rather than rejects. Below API 33, a refusal that can still be retried carries an
    // empty why.
    if (!canAskLinkAgain()) {
      openAppPermissions();
      finishLink(call, false, "", "", "", 0, "", "settings", 0);
      return;
    }
    finishLink(call, false, "", "", "", 0, "", Build.VERSION.SDK_INT >= 33 ? "denied" : "", 0);
  }

  /** Traduit la raison d'échec pour la page, en ouvrant les réglages utiles. */
  private String surfaceLinkWhy(String why) {
    // "net", "stuck" and "stuck:…" pass through. "denied" or "" become "stuck" if the permission
    // is in fact granted, or "settings" (opening them) if it can no longer be asked, and otherwise
    // stay as they are. "lieu" opens the location settings, anything else passes through, and null
    // becomes "".
    if (why == null) return "";
    if (why.equals("net") || why.equals("stuck") || why.startsWith("stuck:")) return why;
    if ("denied".equals(why) || "".equals(why)) {
      if (linkPermitted()) return "stuck";
      if (!canAskLinkAgain()) { openAppPermissions(); return "settings"; }
      return why;
    }
    if ("lieu".equals(why)) { openLocationSettings(); return "lieu"; }
    return why;
  }

  /** Réglages des permissions de l'appli, sinon la fiche de l'appli. */
  private void openAppPermissions() {
    // If the permissions screen cannot start, the app details screen is tried instead; a failure
    // of both is silent.
    Activity act = getActivity();
    if (act == null) return;
    String pkg = act.getPackageName();
    Intent it = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
    it.putExtra(Intent.EXTRA_PACKAGE_NAME, pkg);
    try { act.startActivity(it); return; } catch (Exception e) { /* écran indisponible */ }
    Intent d = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    d.setData(Uri.fromParts("package", pkg, null));
    try { act.startActivity(d); } catch (Exception e) { /* aucun réglage */ }
  }

  private void openLocationSettings() {
    Activity act = getActivity();
    if (act == null) return;
    try { act.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)); }
    catch (Exception e) { /* aucun réglage */ }
  }

  // Reads the raw JSON value, so any numeric type is truncated to int (8080.7 becomes 8080);
  // strings, null or a missing key give 0.
  private static int callNum(PluginCall call, String key) {
    try {
      Object v = call.getData() == null ? null : call.getData().opt(key);
      if (v instanceof Number) return ((Number) v).intValue();
    } catch (Exception e) { /* valeur illisible */ }
    return 0;
  }

  // Every link reply has the same keys, with nulls turned into empty strings, so the page can read
  // them without checks; each call passes an empty name.
  private void finishLink(PluginCall call, boolean ok, String ssid, String pass,
                          String host, int port, String name, String why, int sec) {
    JSObject o = new JSObject();
    o.put("ok", ok); o.put("ssid", ssid == null ? "" : ssid);
    o.put("pass", pass == null ? "" : pass); o.put("host", host == null ? "" : host);
    o.put("port", port); o.put("name", name == null ? "" : name);
    o.put("why", why == null ? "" : why); o.put("sec", sec);
    call.resolve(o);
  }

  private void emitLan(String pk, String host, int port) {
    JSObject o = new JSObject();
    o.put("id", pk == null ? "" : pk); o.put("name", "");
    o.put("x", ""); o.put("y", "");
    o.put("host", host == null ? "" : host); o.put("port", port);
    notifyListeners("lan", o);
  }

  @PluginMethod
  public void canBio(PluginCall call) {
    JSObject out = new JSObject();
    out.put("ok", fingerAvailable());
    call.resolve(out);
  }

  @PluginMethod
  public void authBio(PluginCall call) {
    Activity a = getActivity();
    // When biometrics are unavailable, the call resolves ok false instead of rejecting, the same
    // answer as a refused prompt.
    if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !fingerAvailable()) {
      JSObject out = new JSObject();
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    // The prompt is built and shown from the UI thread.
    a.runOnUiThread(() -> prompt(a, call));
  }

  // Invite biométrique ; l'appel n'est résolu qu'une fois.
  private void prompt(Activity a, PluginCall call) {
    // A one-element array gives the callbacks a shared mutable flag, so success, error and the
    // "Code" button resolve the call at most once between them.
    final boolean[] done = { false };
    final java.util.concurrent.Executor main = a.getMainExecutor();
    // Only success and error end the prompt; a finger that is not recognised leaves it open for
    // another try.
    final android.hardware.biometrics.BiometricPrompt.AuthenticationCallback cb =
      new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
      @Override public void onAuthenticationSucceeded(
        android.hardware.biometrics.BiometricPrompt.AuthenticationResult r) {
        settle(call, done, true);
      }
      @Override public void onAuthenticationError(int code, CharSequence msg) {
        settle(call, done, false);
      }
    };
    // The "Code" negative button resolves ok false, the same as an error.
    android.hardware.biometrics.BiometricPrompt.Builder b =
      new android.hardware.biometrics.BiometricPrompt.Builder(a)
        .setTitle("Lorvitia")
        .setSubtitle("Empreinte pour ouvrir")
        .setNegativeButton("Code", main, (d, w) -> settle(call, done, false));
    // On Android 11 and later, only strong biometrics are accepted, matching the check in
    // fingerAvailable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }
    b.build().authenticate(new CancellationSignal(), main, cb);
  }

  private void settle(PluginCall call, boolean[] done, boolean ok) {
    if (done[0]) return;
    done[0] = true;
    JSObject out = new JSObject();
    out.put("ok", ok);
    call.resolve(out);
  }

  private boolean fingerAvailable() {
    // Android 9 and 10 only check that a fingerprint sensor exists; Android 11 and later ask the
    // BiometricManager whether strong biometrics can authenticate.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || getContext() == null) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      BiometricManager bm = (BiometricManager) getContext().getSystemService(Context.BIOMETRIC_SERVICE);
      return bm != null && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        == BiometricManager.BIOMETRIC_SUCCESS;
    }
    return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
  }

  // Clé AES-GCM du coffre, gardée au keystore de l'appareil ; créée au besoin.
  private SecretKey vaultKey(boolean create) throws Exception {
    // Loads the keystore on every call. With create false, a missing alias throws with the message
    // "absent", which vaultOpen turns into an "absent" reject.
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (!ks.containsAlias("onde-vault")) {
      if (!create) throw new IllegalStateException("absent");
      KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      // 256-bit AES in GCM mode without padding. Randomized encryption makes the keystore choose
      // the IV, which is why vaultSeal reads it back with getIV.
      kg.init(new KeyGenParameterSpec.Builder(
          "onde-vault",
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
         .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
         .setKeySize(256)
         .setRandomizedEncryptionRequired(true)
         .build());
      kg.generateKey();
    }
    SecretKey k = (SecretKey) ks.getKey("onde-vault", null);
    if (k == null) throw new IllegalStateException("coffre");
    return k;
  }

  // Chiffre des octets (base64) au coffre ; renvoie l'IV et le chiffré.
  @PluginMethod
  public void vaultSeal(PluginCall call) {
    // Null or empty data rejects "vide"; every other failure, including bad base64 or key
    // creation, rejects "coffre".
    String dataB64 = call.getString("data");
    if (dataB64 == null || dataB64.isEmpty()) { call.reject("vide"); return; }
    try {
      byte[] clair = Base64.decode(dataB64, Base64.DEFAULT);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, vaultKey(true));
      byte[] chiffre = c.doFinal(clair);
      JSObject out = new JSObject();
      // Both values are returned without line wraps, and the IV must come back with the ciphertext
      // for vaultOpen to work.
      out.put("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP));
      out.put("data", Base64.encodeToString(chiffre, Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("coffre");
    }
  }

  // Déchiffre au coffre ; « absent » si la clé n'existe pas.
  @PluginMethod
  public void vaultOpen(PluginCall call) {
    String ivB64 = call.getString("iv");
    String chiffreB64 = call.getString("data");
    if (ivB64 == null || chiffreB64 == null) { call.reject("coffre"); return; }
    try {
      // The 128-bit tag length must match the one used when sealing; the IV is decoded from the
      // page's value.
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, vaultKey(false),
        new GCMParameterSpec(128, Base64.decode(ivB64, Base64.DEFAULT)));
      // doFinal checks the tag, so a wrong IV or altered data throws and rejects "coffre".
      byte[] clair = c.doFinal(Base64.decode(chiffreB64, Base64.DEFAULT));
      JSObject out = new JSObject();
      out.put("data", Base64.encodeToString(clair, Base64.NO_WRAP));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("absent".equals(e.getMessage()) ? "absent" : "coffre");
    }
  }

  // Exporte un fichier en clair via le partage Android. Un seul export à la fois
  // dans cache/export, effacé après dix minutes.
  @PluginMethod
  public void shareFile(PluginCall call) {
    final Activity a = getActivity();
    final String dataB64 = call.getString("data");
    if (a == null || dataB64 == null || dataB64.isEmpty()) { call.reject("export"); return; }
    final String basename = call.getString("name", "onde-note.webm");
    String mimeHint = call.getString("mime", "");
    // Characters other than letters, digits, dot, underscore and hyphen are dropped, so "my
    // note!.webm" becomes "mynote.webm"; a name left empty uses the default.
    final String name = (basename == null ? "onde-note.webm" : basename)
      .replaceAll("[^A-Za-z0-9._-]", "");
    final String safe = name.isEmpty() ? "onde-note.webm" : name;
    final String mime = (mimeHint == null || mimeHint.isEmpty()) ? "application/octet-stream" : mimeHint;
    try {
      File dir = new File(getContext().getCacheDir(), "export");
      if (!dir.exists() && !dir.mkdirs()) { call.reject("export"); return; }
      // Earlier exports are deleted first, so only one file is left at a time.
      File[] older = dir.listFiles();
      if (older != null) for (File o : older) o.delete();
      final File out = new File(dir, "onde-export-" + safe);
      byte[] bytes = Base64.decode(dataB64, Base64.DEFAULT);
      try (FileOutputStream fs = new FileOutputStream(out)) {
        fs.write(bytes);
      }
      // Deletion is scheduled 600000 ms (10 minutes) later; clearExportFiles in load and
      // handleOnDestroy removes the file sooner if the plugin goes away.
      new Handler(Looper.getMainLooper()).postDelayed(() -> {
        if (out.exists()) out.delete();
      }, 600_000);
      Uri uri = FileProvider.getUriForFile(getContext(),
        getContext().getPackageName() + ".fileprovider", out);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType(mime);
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      a.runOnUiThread(() -> {
        try {
          // The call resolves once the chooser starts, not when the share finishes.
          a.startActivity(Intent.createChooser(send, "Exporter en clair"));
          call.resolve();
        } catch (Exception e) {
          call.reject("export");
        }
      });
    } catch (Exception e) {
      call.reject("export");
    }
  }

  // Demande l'exemption d'optimisation de batterie, ou montre le réglage si elle est déjà accordée.
  @PluginMethod
  public void askBattery(PluginCall call) {
    // If the app is already exempt, the exemptions list opens; otherwise a direct request for this
    // package. If that start fails, the list is tried, and only if it fails too is the call
    // rejected. Without an activity nothing opens, but "already" is still returned.
    Activity a = getActivity();
    JSObject out = new JSObject();
    boolean already = batteryFree();
    out.put("already", already);
    if (a != null) try {
      if (already) {
        a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
      } else {
        Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        it.setData(Uri.parse("package:" + getContext().getPackageName()));
        a.startActivity(it);
      }
    } catch (Exception e) {
      try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
      catch (Exception ex) { call.reject("Réglage indisponible"); return; }
    }
    call.resolve(out);
  }

  // --- Lecture vocale ----------------------------------------------------------
  // Synthèse native (TextToSpeech, français). L'évènement « spoken » part à la fin
  // ou à l'interruption.

  private TextToSpeech tts;
  // Set by the init listener; a non-null engine that is not ready and has no waiting call marks a
  // failed init.
  private boolean ttsReady = false;
  private PluginCall speakCall;      // en attente de l'init asynchrone du moteur
  private String speakText = "";
  private String speakId = "";       // identifiant d'utterance (corrélation « spoken »)
  private boolean speakEar;          // sortie à l'écouteur du téléphone
  private boolean ttsRouted;         // routage écouteur à rendre au prochain « spoken »

  @PluginMethod
  public void speak(PluginCall call) {
    // The text is trimmed and cut to 1200 characters; empty text resolves ok false without
    // touching the engine.
    String text = call.getString("text", "");
    if (text == null) text = "";
    text = text.trim();
    if (text.length() > 1200) text = text.substring(0, 1200);
    if (text.isEmpty()) {
      JSObject out = new JSObject();
      out.put("ok", false);
      call.resolve(out);
      return;
    }
    final Activity a = getActivity();
    if (a == null) { call.reject("activité absente"); return; }
    speakId = call.getString("id", "");
    speakEar = Boolean.TRUE.equals(call.getBoolean("ear", false));
    final String t = text;
    a.runOnUiThread(() -> deliverSpeak(call, t));
  }

  @PluginMethod
  public void stopSpeak(PluginCall call) {
    Activity a = getActivity();
    // Stopping ends the current utterance, which reaches the listener's onStop and emits "spoken"
    // with ok false.
    if (a != null) a.runOnUiThread(() -> { if (tts != null) tts.stop(); });
    call.resolve();
  }

  // Three paths: a ready engine speaks at once; a failed engine is released and rebuilt; otherwise
  // the call waits for init, and only the newest waiting call is kept.
  private void deliverSpeak(PluginCall call, String text) {
    speakText = text;
    if (tts != null && ttsReady) {
      resolveSpeak(call, sayNow(text));
      return;
    }
    // Moteur dont l'init a échoué (plus d'appel en attente) : relâché, un autre est créé.
    if (tts != null && speakCall == null) {
      try { tts.shutdown(); } catch (Exception e) { /* moteur déjà arrêté */ }
      tts = null;
    }
    // Le moteur s'initialise de façon asynchrone : on mémorise l'appel jusqu'au résultat.
    if (speakCall != null && speakCall != call) {
      JSObject stale = new JSObject();
      stale.put("replaced", true);
      speakCall.resolve(stale);
    }
    speakCall = call;
    // An engine that is still starting keeps its init listener, which will pick up this call and
    // this text.
    if (tts != null) return;
    tts = new TextToSpeech(getContext(), status -> {
      // Reads the waiting call and text at init time, not the ones present when the engine was
      // created.
      PluginCall pending = speakCall;
      String later = speakText;
      speakCall = null;
      // tts may already be null if shutdownVoice ran before init finished, and that counts as not
      // ready.
      ttsReady = (status == TextToSpeech.SUCCESS && tts != null);
      if (ttsReady) {
        // Done, error and stop all emit "spoken", so the page sees the end of every utterance;
        // onStart does nothing.
        tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
          @Override public void onStart(String utteranceId) { }
          @Override public void onDone(String utteranceId) { spoken(utteranceId, true); }
          @Override public void onError(String utteranceId) { spoken(utteranceId, false); }
          @Override public void onStop(String utteranceId, boolean interrupted) {
            spoken(utteranceId, false);
          }
        });
        tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
          .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
          .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
          .build());
      }
      if (pending == null) return;
      if (!ttsReady) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("reason", "engine");
        pending.resolve(out);
      } else {
        // Speaking is posted to the main looper instead of running inside the init callback.
        new Handler(Looper.getMainLooper()).post(() -> resolveSpeak(pending, sayNow(later)));
      }
    });
  }

  // Fin d'une utterance : rend le routage écouteur puis prévient la page.
  private void spoken(String utteranceId, boolean ok) {
    // The route goes back off the earpiece only while the ear player is idle, and the check is
    // repeated on the main looper. The flag clears only when an idle player was seen, so a busy
    // player leaves it set for the next "spoken".
    if (ttsRouted && earPlayer != null && !earPlayer.busy()) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (earPlayer != null && !earPlayer.busy()) earPlayer.routeEar(false);
      });
      ttsRouted = false;
    }
    JSObject o = new JSObject();
    o.put("id", utteranceId == null ? "" : utteranceId);
    o.put("ok", ok);
    notifyListeners("spoken", o);
  }

  private void resolveSpeak(PluginCall call, String reason) {
    JSObject out = new JSObject();
    // A null or empty reason means success; "lang", for example, resolves ok false with reason
    // "lang".
    boolean ok = (reason == null || reason.isEmpty());
    out.put("ok", ok);
    if (!ok) out.put("reason", reason);
    call.resolve(out);
  }

  // Lance la lecture ; renvoie la raison d'échec (vide si ok).
  private String sayNow(String text) {
    // French for France is tried first, then any French; a negative result from both gives "lang".
    if (tts == null || text == null || text.isEmpty()) return "engine";
    int rs = tts.setLanguage(java.util.Locale.FRANCE);
    if (rs < 0) rs = tts.setLanguage(java.util.Locale.FRENCH);
    if (rs < 0) return "lang";
    // ear() may create the ear player here. Its attributes replace the media attributes set at
    // init on every call.
    tts.setAudioAttributes(ear().attrs(speakEar));
    if (speakEar) { ear().routeEar(true); ttsRouted = true; }
    // QUEUE_FLUSH drops anything still being spoken; without an id from the page, one is built
    // from the clock.
    int rc = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null,
      (speakId != null && !speakId.isEmpty()) ? speakId : "onde-" + System.currentTimeMillis());
    return rc == TextToSpeech.ERROR ? "engine" : "";
  }

  private void shutdownVoice() {
    // A call still waiting for init resolves as an engine failure before the engine is released.
    if (speakCall != null) {
      JSObject out = new JSObject();
      out.put("ok", false);
      out.put("reason", "engine");
      speakCall.resolve(out);
      speakCall = null;
    }
    if (tts != null) {
      try { tts.stop(); tts.shutdown(); } catch (Exception e) { /* moteur déjà arrêté */ }
      tts = null;
      ttsReady = false;
    }
  }

  // Nouvelle intention : notification, ou URL à transmettre à la page.
  @Override
  protected void handleOnNewIntent(Intent intent) {
    // Notification intents are consumed first. An "open" event goes out only for a new data URI,
    // and it is retained for a listener that registers later.
    if (takeNotifIntent(intent)) return;
    if (captureLaunch(intent)) {
      JSObject data = new JSObject();
      data.put("url", launchUrl);
      notifyListeners("open", data, true);
    }
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    foreground = true;
    // Any queued heartbeat is dropped once the page is visible.
    beatHandler.removeCallbacks(beat);
    NdefService.present = nfcOn;
    // A dedicated read takes precedence over the alternation.
    if (reading) { stopMeet(); enableReader(); }
    else if (nfcOn) startMeet();
    if (lanId != null && !lanId.isEmpty()) {
      lan.wake(getContext(), lanId, lanName, lanX, lanY);
    }
    // "state" reports background false along with the current battery exemption.
    emitState(false);
  }

  // En arrière-plan : NFC relâchée, voie locale endormie, battements vers la page.
  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    foreground = false;
    NdefService.present = false;
    beatHandler.removeCallbacks(beat);
    // Removing first keeps a single beat chain even if pause runs twice.
    beatHandler.postDelayed(beat, BEAT_MS);
    stopMeet();
    disableReader();
    // The emulation preference is released along with reader mode.
    unprefer();
    lan.sleep();
    if (tts != null) try { tts.stop(); } catch (Exception e) { /* moteur déjà arrêté */ }
    emitState(true);
  }

  @Override
  protected void handleOnDestroy() {
    // Releases everything the other hooks start: heartbeat, ear player, NFC, Bluetooth, link, LAN,
    // voice and export files.
    beatHandler.removeCallbacks(beat);
    if (earPlayer != null) { earPlayer.stop(); earPlayer.watch(false); }
    seeking = false;
    NdefService.present = false;
    clearExportFiles();
    stopMeet();
    near.stop();
    link.stop(getContext());
    lan.stop(getContext());
    shutdownVoice();
    // Cleared only if no newer instance has replaced this one.
    if (live.get() == this) live = new WeakReference<>(null);
    super.handleOnDestroy();
  }

  // --- Lecture NFC -------------------------------------------------------------
  @Override
  public void onTagDiscovered(Tag tag) {
    // NDEF is tried first, then raw ISO-DEP for tags that do not expose Ndef; if both fail, the
    // tag is ignored.
    String text = readNdef(tag);
    if (text == null) text = readIso(tag);
    if (text == null) return;

    text = text.trim();
    // For the same text at 0, 1500 and 2100 ms, the second read is dropped and does not refresh
    // lastAt, so the third one passes.
    long now = SystemClock.elapsedRealtime();
    // Même texte relu en moins de 2 s : ignoré.
    if (text.equals(last) && now - lastAt < 2000) return;
    last = text;
    lastAt = now;

    JSObject data = new JSObject();
    data.put("text", text);
    notifyListeners("tag", data);
  }

  private boolean batteryFree() {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(getContext().getPackageName());
  }

  private void emitState(boolean background) {
    JSObject o = new JSObject();
    o.put("background", background);
    o.put("battery", batteryFree());
    notifyListeners("state", o);
  }

  // Mémorise une URL partagée si l'intention en porte une nouvelle.
  private boolean captureLaunch(Intent intent) {
    if (intent == null || intent.getData() == null) return false;
    String url = intent.getData().toString();
    if (url == null || url.isEmpty()) return false;
    if (url.equals(launchUrl)) return false;
    launchUrl = url;
    return true;
  }

  // --- Alternance lecteur / émission NFC ---------------------------------------

  private static final long MEET_PERIOD_MS = 2400;
  // Of each 2400 ms period, 1100 ms are spent reading and 1300 ms emulating.
  private static final long MEET_READ_MS = 1100;

  // Removing before posting keeps a single tick chain even when this runs several times.
  private void startMeet() {
    if (reading) return;
    meetOn = true;
    meetHandler.removeCallbacks(meetTick);
    meetHandler.post(meetTick);
  }

  private void stopMeet() {
    // Clearing meetSet makes the next startMeet apply a phase again.
    meetOn = false;
    meetReading = false;
    meetSet = false;
    meetHandler.removeCallbacks(meetTick);
  }

  // Lecteur pendant MEET_READ_MS de chaque période, émission le reste du
  // temps ; la phase est décalée selon le code.
  private void stepMeet() {
    if (reading) return;
    String code = "";
    try {
      code = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CODE, "");
    } catch (Exception e) {}
    if (code == null) code = "";
    // A code whose hashCode is -5 gives phase 2395 through floorMod. At elapsedRealtime 10000,
    // (10000 + 2395) % 2400 is 395, which is below 1100, so this tick reads. Different codes
    // usually get different offsets.
    int phase = Math.floorMod(code.hashCode(), (int) MEET_PERIOD_MS);
    boolean lire = ((SystemClock.elapsedRealtime() + phase) % MEET_PERIOD_MS) < MEET_READ_MS;
    // The radio is switched only on the first step or on a phase change, so most 700 ms ticks do
    // nothing.
    if (!meetSet || lire != meetReading) {
      meetSet = true;
      meetReading = lire;
      if (lire) enableReader();
      else {
        disableReader();
        prefer();
      }
    }
  }

  // Null on devices without NFC; every caller checks for that.
  private NfcAdapter adapter() {
    return NfcAdapter.getDefaultAdapter(getContext());
  }

  private BluetoothAdapter bluetoothAdapter() {
    Context ctx = getContext();
    if (ctx == null) return null;
    BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
    return bm == null ? null : bm.getAdapter();
  }

  // Réglage global « wifi_on », sinon l'état du WifiManager.
  private boolean wifiOn() {
    // The values 1 and 2 of the global setting both count as on; a missing setting throws and
    // falls back to the WifiManager.
    Context ctx = getContext();
    if (ctx == null) return false;
    try {
      int v = Settings.Global.getInt(ctx.getContentResolver(), "wifi_on");
      return v == 1 || v == 2;
    } catch (Exception e) {
    }
    return wifiRadioOn(ctx);
  }

  private boolean wifiRadioOn(Context ctx) {
    try {
      WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifi == null) return false;
      int state = wifi.getWifiState();
      // Enabling counts as on, so a radio that is starting up already reports true.
      return state == WifiManager.WIFI_STATE_ENABLED
        || state == WifiManager.WIFI_STATE_ENABLING;
    } catch (Exception e) {
      // Lecture refusée selon la version ou le terminal.
    }
    return false;
  }

  // Demande d'activation ou panneau rapide de la radio.
  private boolean startRadio(Activity activity, String which) {
    // Bluetooth asks to be enabled directly; NFC and Wi-Fi use the settings panels on Android 10
    // and later, and their settings screens before. A failed start returns false, so openRadio
    // tries the fallback.
    try {
      Intent it;
      if ("bluetooth".equals(which)) {
        it = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      } else if ("nfc".equals(which)) {
        it = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? Settings.Panel.ACTION_NFC : Settings.ACTION_NFC_SETTINGS);
      } else if ("wifi".equals(which)) {
        it = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS);
      } else {
        it = null;
      }
      if (it == null) return false;
      activity.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Repli : l'écran de réglages complet de la radio.
  private boolean startRadioFallback(Activity activity, String which) {
    try {
      Intent it;
      if ("bluetooth".equals(which)) {
        it = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
      } else if ("nfc".equals(which)) {
        it = new Intent(Settings.ACTION_NFC_SETTINGS);
      } else if ("wifi".equals(which)) {
        it = new Intent(Settings.ACTION_WIFI_SETTINGS);
      } else {
        it = null;
      }
      if (it == null) return false;
      activity.startActivity(it);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // Drops the emulation preference before reader mode starts, with a 300 ms presence-check delay.
  // It returns false and changes nothing when there is no activity or NFC is missing or off.
  private boolean enableReader() {
    AppCompatActivity activity = getActivity();
    NfcAdapter adapter = adapter();
    if (activity == null || adapter == null || !adapter.isEnabled()) return false;
    unprefer();
    Bundle options = new Bundle();
    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 300);
    adapter.enableReaderMode(
      activity,
      this,
      NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B,
      options
    );
    return true;
  }

  private void disableReader() {
    AppCompatActivity activity = getActivity();
    NfcAdapter adapter = adapter();
    if (activity == null || adapter == null) return;
    try {
      adapter.disableReaderMode(activity);
    } catch (Exception e) {
    }
  }

  // Rend NdefService préféré pour l'émulation de carte.
  private void prefer() {
    // Skipped during a dedicated read, so emulation never takes over a read the page asked for.
    AppCompatActivity activity = getActivity();
    NfcAdapter adapter = adapter();
    if (activity == null || adapter == null || reading) return;
    try {
      CardEmulation.getInstance(adapter).setPreferredService(
        activity,
        new ComponentName(activity, NdefService.class)
      );
    } catch (Exception e) {
    }
  }

  private void unprefer() {
    AppCompatActivity activity = getActivity();
    NfcAdapter adapter = adapter();
    if (activity == null || adapter == null) return;
    try {
      CardEmulation.getInstance(adapter).unsetPreferredService(activity);
    } catch (Exception e) {
    }
  }

  // Returns null for tags without NDEF and on any error, which makes onTagDiscovered try readIso
  // next; the connection is closed in every case.
  private static String readNdef(Tag tag) {
    Ndef ndef = Ndef.get(tag);
    if (ndef == null) return null;

    try {
      ndef.connect();
      // Le message en cache d'abord, sinon une lecture.
      NdefMessage message = ndef.getCachedNdefMessage();
      if (message == null) message = ndef.getNdefMessage();
      return textOf(message);
    } catch (Exception e) {
      return null;
    } finally {
      try {
        ndef.close();
      } catch (Exception e) {}
    }
  }

  // Lecture NDEF Type 4 par ISO-DEP : sélection de l'application, du CC et du
  // fichier NDEF, lecture de la taille puis du message.
  private static String readIso(Tag tag) {
    IsoDep dep = IsoDep.get(tag);
    if (dep == null) return null;

    try {
      dep.connect();
      // Each exchange can take up to 800 ms before it times out.
      dep.setTimeout(800);

      if (!swOk(dep.transceive(SELECT_AID))) return null;
      if (!swOk(dep.transceive(SELECT_CC))) return null;
      if (!swOk(dep.transceive(SELECT_NDEF))) return null;

      byte[] sizeRes = dataOf(dep.transceive(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x02 }));
      if (sizeRes == null || sizeRes.length < 2) return null;
      // Two length bytes, high byte first: 0x00 0x1A gives 26. Lengths under 3 or over 250 are
      // refused, which also keeps the size within the single byte the next command carries.
      int size = ((sizeRes[0] & 0xFF) << 8) | (sizeRes[1] & 0xFF);
      if (size < 3 || size > 250) return null;

      // Asks for size bytes; a shorter reply is refused, and extra bytes are cut off by the copy.
      byte[] readRes = dataOf(dep.transceive(new byte[] { 0x00, (byte) 0xB0, 0x00, 0x02, (byte) size }));
      if (readRes == null || readRes.length < size) return null;

      return textOf(new NdefMessage(Arrays.copyOf(readRes, size)));
    } catch (Exception e) {
      return null;
    } finally {
      try {
        dep.close();
      } catch (IOException e) { /* déjà fermé */ }
    }
  }

  // SW 90 00 = succès, en queue de réponse.
  private static boolean swOk(byte[] res) {
    // Null replies, or replies shorter than two bytes, count as failures.
    return res != null && res.length >= 2
      && res[res.length - 2] == (byte) 0x90
      && res[res.length - 1] == 0x00;
  }

  // Strips the two status bytes, and returns null when the status is not success.
  private static byte[] dataOf(byte[] res) {
    if (!swOk(res)) return null;
    return Arrays.copyOf(res, res.length - 2);
  }

  // Premier enregistrement texte (RTD_TEXT) du message.
  static String textOf(NdefMessage message) {
    if (message == null) return null;

    for (NdefRecord record : message.getRecords()) {
      byte[] type = record.getType();
      // Records that are not well-known Text are skipped; the first usable one wins, and later
      // text records are ignored.
      if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN) continue;
      if (!Arrays.equals(type, NdefRecord.RTD_TEXT)) continue;

      byte[] payload = record.getPayload();
      if (payload == null || payload.length == 0) continue;

      // In the status byte, bit 7 chooses UTF-16 over UTF-8 and the low 6 bits give the length of
      // the language code, which is skipped; 0x02 followed by "en" puts the text at offset 3.
      int info = payload[0];
      int codeLength = info & 0x3F;
      int textStart = 1 + codeLength;
      // A language length that runs past the payload skips the record; textStart equal to the
      // payload length yields empty text.
      if (textStart > payload.length) continue;

      Charset charset = (info & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
      return new String(payload, textStart, payload.length - textStart, charset);
    }

    return null;
  }
}
