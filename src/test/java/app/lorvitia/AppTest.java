/*
 * Checks what MainActivity does at launch and what the host passes on to the web page, all driven
 * through Page. As used here, start builds the activity, listen returns a handle whose events are
 * read back with events, and call returns an id that result resolves. At startup the OndePhone
 * plugin must be registered, ListenService must run in the foreground, and seven permissions must
 * be requested; once they are answered, the battery prompt must appear a single time. The later
 * tests feed push messages, tokens, notification taps, deep links and pause/resume into the
 * activity and read the page events that follow.
 */
package app.lorvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Le lancement, et ce que l'hôte apporte à la page : push, jeton, taps, liens, premier plan. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test
  public void startsListeningAsksPermissionsThenBatteryOnce() throws Exception {
    Page page = Page.start();
    MainActivity a = page.app();
    // Startup must have registered the plugin under this name on the bridge.
    assertNotNull(a.getBridge().getPlugin("OndePhone"));
    // Le service demandé tourne au premier plan avec sa notification discrète.
    ListenService s = page.services();
    // Reads the notification the service passed when it went to the foreground; its id must equal
    // ListenService.LISTEN_ID.
    Notification n = shadowOf(s).getLastForegroundNotification();
    assertEquals(ListenService.LISTEN_ID, shadowOf(s).getLastForegroundNotificationId());
    assertEquals("onde-listen", n.getChannelId());
    assertEquals("À l'écoute…", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    // The request code and the order of the permissions are compared exactly, so adding or
    // reordering a permission in the activity breaks this assertion.
    assertEquals(4101, asked.requestCode);
    assertArrayEquals(new String[] {
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT}, asked.requestedPermissions);
    // La réponse de l'utilisateur amène l'invite de batterie, notée dans onde_phone.
    a.onRequestPermissionsResult(4101, asked.requestedPermissions,
        new int[asked.requestedPermissions.length]);
    // The answer array above is zero-filled, which is PackageManager.PERMISSION_GRANTED for every
    // entry. Answering must start the ignore-battery-optimizations request for this package and
    // set batteryAsked.
    Intent battery = shadowOf(a).getNextStartedActivity();
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", battery.getAction());
    assertEquals("package:app.lorvitia", battery.getDataString());
    assertTrue(a.getSharedPreferences("onde_phone", Context.MODE_PRIVATE).getBoolean("batteryAsked", false));

    // Une nouvelle activité, permissions accordées : l'invite n'est pas reposée.
    shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
    shadowOf(a).clearNextStartedActivities();
    // The second activity finds batteryAsked already set and every permission granted, so it must
    // start nothing and request nothing.
    MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(shadowOf(again).getNextStartedActivity());
    assertNull(shadowOf(again).getLastRequestedPermission());
  }

  @Test
  public void pushWakesThePageOrNotifiesWhenItCannotTakeIt() throws Exception {
    Page page = Page.start();
    String wake = page.listen("wake");
    OndeMessaging fcm = Robolectric.buildService(OndeMessaging.class).create().get();
    RemoteMessage push = new RemoteMessage.Builder("lorvitia@fcm").addData("t", "w").build();
    NotificationManager nm = page.app().getSystemService(NotificationManager.class);
    // Id of the wake notice: the mask keeps the low 12 bits of the hash, so the id lies between
    // 1000 and 5095.
    int wakeId = 1000 + ("wake".hashCode() & 0xFFF);

    // In the foreground, a push with t=w becomes one wake event and no notification.
    fcm.onMessageReceived(push);
    page.idle();
    assertEquals(1, page.events(wake).size());
    assertNull(shadowOf(nm).getNotification(wakeId));

    // Once paused, a push with another t value is ignored, while t=w falls back to a notification
    // on the onde-msg channel.
    page.activity.pause();
    fcm.onMessageReceived(new RemoteMessage.Builder("lorvitia@fcm").addData("t", "x").build());
    assertNull(shadowOf(nm).getNotification(wakeId));
    fcm.onMessageReceived(push);
    Notification n = shadowOf(nm).getNotification(wakeId);
    assertEquals("onde-msg", n.getChannelId());
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Quelqu’un veut te joindre"));

    String token = page.listen("pushToken");
    // A refreshed FCM token reaches the page as a pushToken event that carries it.
    fcm.onNewToken("jeton-1");
    page.idle();
    assertEquals("jeton-1", page.events(token).get(0).getString("token"));
  }

  @Test
  public void notificationTapsAndOpenedLinksReachThePage() throws Exception {
    Page page = Page.start();
    String taps = page.listen("notifAction");
    String opens = page.listen("open");
    // Asking for the seen extra adds a second action to the conversation notification, whose id is
    // ConvNotif.id of the peer.
    page.result(page.call("notifyConv", Page.json("peer", "p1", "name", "Alice", "line", "Salut",
        "extra", "seen")));
    NotificationManager nm = page.app().getSystemService(NotificationManager.class);
    Notification n = shadowOf(nm).getNotification(ConvNotif.id("p1"));
    // « Marquer comme lu » suit « Ouvrir » quand « seen » est demandé.
    PendingIntent seen = n.actions[1].actionIntent;
    // The action's saved intent is delivered as a new intent, as a tap would deliver it, and must
    // come out as a notifAction event naming the peer and the action.
    page.activity.newIntent(shadowOf(seen).getSavedIntent());
    page.idle();
    JSONObject tap = page.events(taps).get(0);
    assertEquals("p1", tap.getString("peer"));
    assertEquals("seen", tap.getString("act"));

    // A VIEW intent with the app scheme becomes an open event, and launchUrl still returns the
    // same URL afterwards, so the link stays available after it is delivered.
    page.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app.lorvitia://join/abc")));
    page.idle();
    assertEquals("app.lorvitia://join/abc", page.events(opens).get(0).getString("url"));
    assertEquals("app.lorvitia://join/abc", page.result(page.call("launchUrl", null)).getString("url"));
  }

  @Test
  public void pauseAndResumeTellThePageAndBeatInTheBackground() throws Exception {
    Page page = Page.start();
    String state = page.listen("state");
    String beat = page.listen("beat");
    PowerManager pm = page.app().getSystemService(PowerManager.class);
    // Marking the package exempt makes the state event report battery true.
    shadowOf(pm).setIgnoringBatteryOptimizations("app.lorvitia", true);

    page.activity.pause();
    page.idle();
    List<JSONObject> s = page.events(state);
    assertTrue(s.get(0).getBoolean("background"));
    assertTrue(s.get(0).getBoolean("battery"));
    // Two steps of 6.1 s while paused must produce exactly two beat events.
    page.idleFor(6100);
    page.idleFor(6100);
    assertEquals(2, page.events(beat).size());

    // After resume, 12.5 s of idle adds no beat, and the second state event reports the
    // foreground.
    page.activity.resume();
    page.idleFor(12500);
    assertFalse(page.events(state).get(1).getBoolean("background"));
    assertEquals(2, page.events(beat).size());
  }

  @Test
  public void pageCallsReachThePlugin() throws Exception {
    Page page = Page.start();
    // Smallest round trip: a page call resolves through the plugin with ok true.
    assertTrue(page.result(page.call("setCode", Page.json("code", "lorvitia:abc"))).getBoolean("ok"));
  }
}
