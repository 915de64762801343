package app.lorvitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Le lancement de l'appli sur l'hôte Robolectric (commande du README) : MainActivity créée et
 * reprise comme par le lanceur, ListenService démarré, puis la page jouée par un fichier d'appels
 * (une ligne JSON par appel, -Dcalls=fichier). Chaque message du natif vers la page, chaque
 * notification postée et chaque activité lancée est imprimé sur une ligne JSON.
 *
 * Appels de la page : {"method":"setCode","options":{"code":"lorvitia:abc"}} ; une option "@clé"
 * reprend la valeur de cette clé dans le dernier résultat, ou est omise s'il ne l'a pas. Gestes de l'hôte : {"host":"pause"},
 * {"host":"resume"}, {"host":"open","url":"..."}, {"host":"tap","id":N,"action":K},
 * {"host":"push","data":{...}}, {"host":"token","token":"..."}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  private static final long WAIT_MS = 3000;

  private final Map<Integer, Notification> shown = new HashMap<>();
  private JSONObject last = new JSONObject();

  @Test
  public void run() throws Exception {
    BufferedReader in = Files.newBufferedReader(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8);
    Page page = Page.start();
    page.services();
    report(page);
    OndeMessaging fcm = Robolectric.buildService(OndeMessaging.class).create().get();
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      JSONObject c = new JSONObject(line);
      String host = c.optString("host");
      String id = null;
      if (c.has("method")) {
        id = page.call(c.getString("method"), options(c.optJSONObject("options")));
        System.out.println(new JSONObject().put("call", new JSONObject().put("callbackId", id).put("method", c.getString("method"))));
      } else if ("pause".equals(host)) {
        page.activity.pause();
      } else if ("resume".equals(host)) {
        page.activity.resume();
      } else if ("open".equals(host)) {
        page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c.getString("url"))));
      } else if ("tap".equals(host)) {
        Notification n = shown.get(c.getInt("id"));
        if (n == null) throw new IllegalArgumentException("pas de notification " + c.get("id"));
        android.app.PendingIntent pi = c.has("action")
            ? n.actions[c.getInt("action")].actionIntent : n.contentIntent;
        page.activity.newIntent(shadowOf(pi).getSavedIntent());
      } else if ("push".equals(host)) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("lorvitia@fcm.googleapis.com");
        JSONObject d = c.optJSONObject("data");
        if (d != null) for (Iterator<String> k = d.keys(); k.hasNext(); ) {
          String key = k.next();
          b.addData(key, d.getString(key));
        }
        fcm.onMessageReceived(b.build());
      } else if ("token".equals(host)) {
        fcm.onNewToken(c.getString("token"));
      } else {
        throw new IllegalArgumentException("ligne inconnue : " + line);
      }
      // Attente bornée : la réponse de l'appel, ou un court délai pour les évènements.
      if (id != null) {
        JSONObject answer = page.answer(id, WAIT_MS);
        if (answer != null && answer.optJSONObject("data") != null) last = answer.getJSONObject("data");
      } else {
        page.idleFor(300);
      }
      page.services();
      report(page);
    }
  }

  private JSONObject options(JSONObject o) throws Exception {
    JSONObject out = new JSONObject();
    if (o == null) return out;
    for (Iterator<String> k = o.keys(); k.hasNext(); ) {
      String key = k.next();
      Object v = o.get(key);
      out.putOpt(key, v instanceof String && ((String) v).startsWith("@") ? last.opt(((String) v).substring(1)) : v);
    }
    return out;
  }

  private void report(Page page) throws Exception {
    for (String s : page.fresh()) {
      JSONObject m = Page.parse(s);
      if (m != null) System.out.println(new JSONObject().put("native", m));
    }
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (StatusBarNotification sbn : nm.getActiveNotifications()) {
      Notification n = sbn.getNotification();
      if (shown.get(sbn.getId()) == n) continue;
      shown.put(sbn.getId(), n);
      System.out.println(new JSONObject().put("notification", new JSONObject()
          .put("id", sbn.getId()).put("channel", n.getChannelId())
          .put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
          .put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }
    for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println(new JSONObject().put("activity", new JSONObject()
          .put("action", it.getAction()).put("data", it.getDataString()).put("type", it.getType())));
    }
  }
}
