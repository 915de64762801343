/*
 * Posts one message notification per peer and keeps that peer's last six lines in a static map;
 * show appends to the map and clear drops it. show chooses what to display from reveal. With
 * "rien" it shows only a title and a count. Otherwise it builds a MessagingStyle linked to a
 * dynamic conversation shortcut and, on API 30 and up, to a per-peer conversation channel. The
 * lock screen gets a separate generic notification that shows only a count. Taps and actions open
 * MainActivity through PendingIntents whose request codes come from the peer's notification id;
 * show and clear are synchronized because they share the map.
 */
package app.lorvitia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Notifications de messages, une par personne. L'écran verrouillé ne montre que
 *  « Nouveau message » ou le nombre de messages. */
final class ConvNotif {
  /**
   * ACTION and both extra keys are set on every intent this class builds for MainActivity,
   * including notification taps and the shortcut intent.
   */
  static final String ACTION = "app.lorvitia.NOTIF", EXTRA_PEER = "peer", EXTRA_ACT = "act";
  /**
   * Used as the base channel id and as the parent of each per-peer conversation channel, whose id
   * is CH + ":" + "c-" + peer.
   */
  private static final String CH = "onde-msg";
  private static final int MAX_LINES = 6;
  // Dernières lignes affichées, par personne.
  private static final Map<String, List<String>> lines = new HashMap<>();

  private ConvNotif() {}

  /**
   * Keeps only the low 12 bits of the hash, so ids range from 1000 to 5095 and different peers can
   * collide and replace each other's notification; for example hash 0x12345 gives 0x345 = 837, so
   * id 1837. A null peer maps to 1000.
   */
  static int id(String peer) { return 1000 + ((peer == null ? 0 : peer.hashCode()) & 0xfff); }
  /**
   * The notification's shortcut id, the shortcut and the conversation channel all use this value,
   * so they stay linked only while it is unchanged.
   */
  static String shortcutId(String peer) { return "c-" + peer; }

  /** reveal : "nom" cache le texte, "rien" cache aussi le nom.
   *  options : "seen" ajoute marquer-comme-lu, "listen" ajoute écouter. */
  static synchronized void show(Context ctx, String peer, String title, String line,
                                String avatar, String reveal, String options) {
    if (peer == null || peer.isEmpty()) return;
    // On API 26 and up the channel must exist before anything is posted to it.
    ensureChannel(ctx);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    ListenService.cancelWake(ctx);

    // The buffer persists across calls until clear, so each repeated show adds one line; the loop
    // below trims the oldest lines down to MAX_LINES.
    List<String> buf = lines.get(peer);
    if (buf == null) lines.put(peer, buf = new ArrayList<>());
    // With reveal "nom" or "rien" the real text is never stored, only a placeholder; a null or
    // empty line becomes "Message".
    buf.add("nom".equals(reveal) || "rien".equals(reveal) ? "Nouveau message"
        : line == null || line.isEmpty() ? "Message" : line);
    while (buf.size() > MAX_LINES) buf.remove(0);

    final String name = title == null || title.isEmpty() ? "Quelqu’un" : title;
    // setOnlyAlertOnce(false) makes every update alert again. PRIVATE visibility together with the
    // public version means the lock screen shows only generic() with the buffered count.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH)
      .setSmallIcon(R.drawable.ic_stat_onde).setColor(0xff3ec8ff)
      .setAutoCancel(true).setOnlyAlertOnce(false)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .setPublicVersion(generic(ctx, buf.size()))
      .setContentIntent(pending(ctx, peer, "open", 0));

    // With "rien" no Person, shortcut or conversation channel is created, so the name never
    // appears; with 3 buffered lines the text is "3 nouveaux messages".
    if ("rien".equals(reveal)) {
      b.setContentTitle("Lorvitia").setContentText(buf.size() > 1 ? buf.size() + " nouveaux messages" : "Nouveau message");
    } else {
      IconCompat who = icon(avatar, name);
      Person person = new Person.Builder().setName(name).setKey(peer).setIcon(who).build();
      Person me = new Person.Builder().setName("Moi").build();
      NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
      long t = System.currentTimeMillis();
      // Timestamps end at now and step back one second each so the buffered order is kept; with 3
      // lines they are t-2000, t-1000 and t.
      for (int i = 0; i < buf.size(); i++) style.addMessage(buf.get(i), t - (buf.size() - 1 - i) * 1000L, person);
      // setShortcutId ties this notification to the shortcut that pushShortcut publishes on the
      // next line.
      b.setStyle(style).setShortcutId(shortcutId(peer)).setLargeIcon(bitmapOf(avatar, name));
      pushShortcut(ctx, peer, name, who, person);
    }
    // Slots 1 to 3 keep each action's request code apart from the content intent's slot 0; with
    // FLAG_UPDATE_CURRENT a shared code would overwrite another intent's extras.
    if ("listen".equals(options)) b.addAction(0, "Écouter", pending(ctx, peer, "listen", 1));
    b.addAction(0, "Ouvrir", pending(ctx, peer, "open", 2));
    if ("seen".equals(options)) b.addAction(0, "Marquer comme lu", pending(ctx, peer, "seen", 3));

    // À partir d'Android 11, le réglage « conversation prioritaire » vise un canal propre à la personne.
    if (!"rien".equals(reveal)) ensureConversation(ctx, peer, name);
    // A SecurityException is swallowed, so show returns quietly and the line stays buffered.
    try { nm.notify(id(peer), b.build()); } catch (SecurityException ignored) {}
  }

  /**
   * Dropping the buffer makes the next show start again from one line.
   */
  static synchronized void clear(Context ctx, String peer) {
    lines.remove(peer);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(id(peer));
  }

  /**
   * True only on API 30 and up, when the peer's own conversation channel exists and is marked as
   * an important conversation.
   */
  static boolean isPriority(Context ctx, String peer) {
    if (Build.VERSION.SDK_INT < 30) return false;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return false;
    NotificationChannel ch = convChannel(nm, peer);
    return ch != null && ch.isImportantConversation();
  }

  /** Ouvre le réglage « conversation prioritaire » d'une personne, après avoir créé
   *  son raccourci et son canal-conversation. */
  static void openSettings(Activity act, String peer, String title, String avatar) {
    // The shortcut and conversation channel are created first so the settings screen has this
    // conversation to show.
    ensureChannel(act);
    String name = title == null || title.isEmpty() ? "Quelqu’un" : title;
    IconCompat who = icon(avatar, name);
    pushShortcut(act, peer, name, who, new Person.Builder().setName(name).setKey(peer).setIcon(who).build());
    ensureConversation(act, peer, name);
    Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName())
      .putExtra(Settings.EXTRA_CHANNEL_ID, CH);
    if (Build.VERSION.SDK_INT >= 30) i.putExtra(Settings.EXTRA_CONVERSATION_ID, shortcutId(peer));
    // If the channel settings screen cannot be started, it falls back to the app-wide notification
    // settings; a second failure is ignored.
    try { act.startActivity(i); } catch (Exception e) {
      try { act.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName())); } catch (Exception ignored) {}
    }
  }

  /**
   * Creates the per-peer channel only once, so a channel that already exists keeps whatever
   * settings the user chose.
   */
  private static void ensureConversation(Context ctx, String peer, String name) {
    if (Build.VERSION.SDK_INT < 30) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || convChannel(nm, peer) != null) return;
    try {
      NotificationChannel ch = new NotificationChannel(CH + ":" + shortcutId(peer), name,
        NotificationManager.IMPORTANCE_HIGH);
      ch.setConversationId(CH, shortcutId(peer));
      nm.createNotificationChannel(ch);
    } catch (Exception ignored) {}
  }

  private static NotificationChannel convChannel(NotificationManager nm, String peer) {
    if (Build.VERSION.SDK_INT < 30) return null;
    NotificationChannel ch = nm.getNotificationChannel(CH, shortcutId(peer));
    // Returns a channel only if its conversation id matches this peer, so a plain parent channel
    // returned by the lookup yields null.
    return ch != null && shortcutId(peer).equals(ch.getConversationId()) ? ch : null;
  }

  /**
   * Runs only on API 26 and up, and only when the channel is missing.
   */
  private static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null || nm.getNotificationChannel(CH) != null) return;
    NotificationChannel ch = new NotificationChannel(CH, "Messages", NotificationManager.IMPORTANCE_HIGH);
    ch.setDescription("Une note ou une vague reçue pendant que Lorvitia écoute.");
    nm.createNotificationChannel(ch);
  }

  // Raccourci de conversation durable, lié à la notification par son identifiant.
  private static void pushShortcut(Context ctx, String peer, String name, IconCompat icon, Person person) {
    // Shortcut failures are ignored, so the notification is still posted without a shortcut.
    try {
      Intent open = new Intent(ctx, MainActivity.class).setAction(ACTION)
        .putExtra(EXTRA_PEER, peer).putExtra(EXTRA_ACT, "open");
      ShortcutInfoCompat s = new ShortcutInfoCompat.Builder(ctx, shortcutId(peer))
        .setShortLabel(name).setLongLived(true).setIcon(icon).setPerson(person).setIntent(open)
        .setCategories(Collections.singleton("app.lorvitia.CONVERSATION")).build();
      ShortcutManagerCompat.pushDynamicShortcut(ctx, s);
    } catch (Exception ignored) {}
  }

  private static PendingIntent pending(Context ctx, String peer, String act, int slot) {
    Intent i = new Intent(ctx, MainActivity.class).setAction(ACTION)
      .putExtra(EXTRA_PEER, peer).putExtra(EXTRA_ACT, act)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // Four request codes per peer, id*4 + slot; id 1837 gives 7348 for open and 7349 to 7351 for
    // the actions.
    return PendingIntent.getActivity(ctx, id(peer) * 4 + slot, i, flags);
  }

  private static Notification generic(Context ctx, int n) {
    // Carries no name or text, only the count that show passes in as the buffer size.
    return new NotificationCompat.Builder(ctx, CH).setSmallIcon(R.drawable.ic_stat_onde)
      .setColor(0xff3ec8ff).setContentTitle("Lorvitia")
      .setContentText(n > 1 ? n + " nouveaux messages" : "Nouveau message").build();
  }

  // data:image/…;base64,… décodé ; sinon initiale dans un cercle teinté.
  private static IconCompat icon(String dataUrl, String name) {
    return IconCompat.createWithBitmap(bitmapOf(dataUrl, name));
  }

  private static Bitmap bitmapOf(String dataUrl, String name) {
    if (dataUrl != null && dataUrl.startsWith("data:image/")) {
      try {
        // Decodes what follows the first comma; with no comma indexOf is -1 and the whole string
        // is decoded. A decode error or a null bitmap falls through to the drawn initial.
        byte[] b = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
        if (bm != null) return bm;
      } catch (Exception ignored) {}
    }
    int size = 128;
    Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(0xff0f2a38); // teinte Lorvitia
    c.drawCircle(size / 2f, size / 2f, size / 2f, p);
    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    text.setColor(0xff3ec8ff);
    text.setTextSize(size * 0.45f);
    text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    text.setTextAlign(Paint.Align.CENTER);
    // Takes the first character in upper case, or "?" for a null or empty name.
    String initial = name != null && !name.isEmpty() ? name.substring(0, 1).toUpperCase() : "?";
    // Because ascent is negative, subtracting half of descent plus ascent lowers the baseline so
    // the glyph is centred vertically in the 128 px circle.
    c.drawText(initial, size / 2f, size / 2f - (text.descent() + text.ascent()) / 2f, text);
    return bmp;
  }
}
