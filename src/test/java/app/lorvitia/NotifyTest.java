package app.lorvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

  private static ShadowNotificationManager notifications() {
    Context ctx = RuntimeEnvironment.getApplication();
    return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @Test
  public void conversationNotificationsMaskWhatTheRevealHides() throws Exception {
    Page page = Page.start();
    page.result(page.call("notifyConv", Page.json("peer", "nom-1", "name", "Alice",
        "line", "rendez-vous à 8h", "preview", "nom")));

    Notification n = notifications().getNotification(ConvNotif.id("nom-1"));
    assertNotNull(n);
    assertEquals("onde-msg", n.getChannelId());
    NotificationCompat.MessagingStyle style =
        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
    List<NotificationCompat.MessagingStyle.Message> msgs = style.getMessages();
    assertEquals(1, msgs.size());
    assertEquals("Nouveau message", msgs.get(0).getText().toString());
    assertEquals("Alice", msgs.get(0).getPerson().getName().toString());
    assertFalse(dump(n.extras).contains("rendez-vous"));

    page.result(page.call("clearConv", Page.json("peer", "nom-1")));
    assertNull(notifications().getNotification(ConvNotif.id("nom-1")));

    JSONObject prio = page.result(page.call("convPriority", Page.json("peer", "nom-1")));
    assertFalse(prio.getBoolean("priority"));
    assertTrue(prio.getBoolean("supported"));

    // « rien » : ni le nom ni le texte ne quittent l'appli.
    page.result(page.call("notifyConv", Page.json("peer", "rien-1", "name", "Bérénice",
        "line", "salut", "preview", "rien")));
    n = notifications().getNotification(ConvNotif.id("rien-1"));
    assertEquals("Lorvitia", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    String all = dump(n.extras);
    assertFalse(all, all.contains("Bérénice"));
    assertFalse(all, all.contains("salut"));
  }

  @Test
  public void pageReplacesTheWakeNotification() throws Exception {
    Page page = Page.start();
    // Ce que poste OndeMessaging quand la page n'a pas pu être réveillée.
    ListenService.ping(page.app(), "Lorvitia", "Quelqu’un veut te joindre.", "wake");
    assertEquals(1, notifications().size());

    page.result(page.call("ping", Page.json("title", "Alice", "body", "Une vague", "peer", "nom-1")));
    List<Notification> all = notifications().getAllNotifications();
    assertEquals(1, all.size());
    assertEquals("Alice", all.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Une vague", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  /** Tout le texte des extras, sous-paquets et tableaux compris. */
  private static String dump(Bundle b) {
    StringBuilder s = new StringBuilder();
    for (String k : b.keySet()) {
      Object v = b.get(k);
      if (v instanceof Bundle) s.append(dump((Bundle) v));
      else if (v instanceof Parcelable[]) {
        for (Parcelable p : (Parcelable[]) v) s.append(p instanceof Bundle ? dump((Bundle) p) : p);
      } else s.append(k).append('=').append(v).append('\n');
    }
    return s.toString();
  }
}
