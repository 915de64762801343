/*
 * Drives the plugin's LAN transport and its Wi-Fi link setup. The first test sends a real parcel
 * over loopback to the app's own listener and checks the ack round trip and the lock. The other
 * tests play the system's part by calling the ConnectivityManager network callbacks and a captured
 * local-only hotspot callback by hand. The plugin answers on its own thread, so the helpers poll
 * for registered callbacks, read the listening port by reflection and build ids in the required
 * format.
 */
package app.lorvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LanTest {

  /** Une clé x / y valide (20 à 120 caractères base64url). */
  static final String KEY = "abcdefghijklmnopqrstuvwxyz0123456789-_ABCDE";

  @Test
  public void sendLanReachesThePageOverLoopbackUntilLocked() throws Exception {
    Page page = Page.start();
    String me = id(1);
    String peer = id(2);
    // The identity and keys are set and the lock is lifted before anything is sent.
    page.result(page.call("setLan", Page.json("id", me, "name", "Moi", "x", KEY, "y", KEY)));
    page.result(page.call("lanLocked", Page.json("locked", false)));
    // The listener is already bound, so the port is positive.
    int port = lanPort(page);
    assertTrue(port > 0);
    // Le voisin épinglé, c'est nous-mêmes sur la boucle locale.
    page.result(page.call("linkPin", Page.json("id", peer, "host", "127.0.0.1", "port", port)));
    String parcels = page.listen("parcel");

    String send = page.call("sendLan", Page.json("id", peer, "body", "{\"m\":1}"));
    // Waits up to 5 s for the parcel event carrying the sent body.
    JSONObject parcel = page.result(parcels, 5000);
    assertEquals("{\"m\":1}", parcel.getString("body"));
    // The send resolves only once the page acknowledges the parcel with the ack token it was
    // given.
    page.result(page.call("lanAck", Page.json("ack", parcel.getString("ack"), "ok", true)));
    assertTrue(page.result(send, 5000).getBoolean("ok"));

    // Verrouillé : la trame est lue puis refusée, sans évènement.
    page.result(page.call("lanLocked", Page.json("locked", true)));
    // While locked, the send resolves with ok false and the parcel count stays at one.
    String refused = page.call("sendLan", Page.json("id", peer, "body", "{\"m\":2}"));
    assertFalse(page.result(refused, 5000).getBoolean("ok"));
    assertEquals(1, page.events(parcels).size());
  }

  @Test
  public void linkJoinPinsTheGatewayAndLinkStopDropsThePeer() throws Exception {
    Page page = Page.start();
    // Permissions the join flow needs before it requests a network.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CHANGE_NETWORK_STATE);
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    String peer = id(2);
    String lans = page.listen("lan");
    String gone = page.listen("lanGone");
    JSONObject ask = Page.json("id", peer, "ssid", "DIRECT-onde", "pass", "motdepasse",
        "sec", 1, "port", 4000);

    // Le réseau demandé arrive, avec son adresse et son serveur DHCP (la passerelle).
    String join = page.call("linkJoin", ask);
    // Fake network 7, with a /24 address and a DHCP server whose address becomes the host.
    Network net = ShadowNetwork.newInstance(7);
    LinkProperties lp = new LinkProperties();
    lp.addLinkAddress(new LinkAddress("192.168.49.23/24"));
    lp.setDhcpServerAddress((Inet4Address) InetAddress.getByName("192.168.49.1"));
    shadowOf(cm).setLinkProperties(net, lp);
    // Waits for the callback the join registered, then reports the network as available.
    ConnectivityManager.NetworkCallback first = requested(page, cm, null);
    first.onAvailable(net);
    JSONObject r = page.result(join);
    assertTrue(r.getBoolean("ok"));
    // ip is the device's own link address and host is the DHCP server. port is the app's listener,
    // while the lan event carries the peer's port 4000 from the request.
    assertEquals("192.168.49.23", r.getString("ip"));
    assertEquals("192.168.49.1", r.getString("host"));
    assertEquals(lanPort(page), r.getInt("port"));
    JSONObject lan = page.events(lans).get(0);
    assertEquals(peer, lan.getString("id"));
    assertEquals("192.168.49.1", lan.getString("host"));
    assertEquals(4000, lan.getInt("port"));

    // Réseau introuvable ou refusé.
    String again = page.call("linkJoin", ask);
    // Skips the first callback, so the callback of the new request is the one answered.
    ConnectivityManager.NetworkCallback second = requested(page, cm, first);
    // onUnavailable resolves the join with why refuse.
    second.onUnavailable();
    JSONObject no = page.result(again);
    assertFalse(no.getBoolean("ok"));
    assertEquals("refuse", no.getString("why"));

    // Réseau perdu pendant l'attente de sa passerelle : échec, pas un succès tardif.
    String lost = page.call("linkJoin", ask);
    // This network has an address but no DHCP server, so the plugin must wait for a gateway.
    Network bareNet = ShadowNetwork.newInstance(8);
    LinkProperties bare = new LinkProperties();
    bare.addLinkAddress(new LinkAddress("192.168.49.24/24"));
    shadowOf(cm).setLinkProperties(bareNet, bare);
    ConnectivityManager.NetworkCallback third = requested(page, cm, second);
    third.onAvailable(bareNet);
    // Losing the network during that wait, followed by 2.5 s of idle, must end in why fail.
    third.onLost(bareNet);
    page.idleFor(2_500);
    JSONObject dropped = page.result(lost);
    assertFalse(dropped.getBoolean("ok"));
    assertEquals("fail", dropped.getString("why"));

    // Avant Android 10, pas de demande de réseau : « old ».
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      assertEquals("old", page.result(page.call("linkJoin", ask)).getString("why"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    // En arrière-plan, « stay » coupé : le tuyau que tient le lien reste ouvert.
    page.activity.pause();
    page.result(page.call("setLan", Page.json("stay", false)));
    assertEquals(r.getInt("port"), lanPort(page));

    // linkStop must emit exactly one lanGone, for this peer.
    page.result(page.call("linkStop", Page.json("id", peer)));
    List<JSONObject> gones = page.events(gone);
    assertEquals(1, gones.size());
    assertEquals(peer, gones.get(0).getString("id"));
  }

  /** Garde le rappel du point d'accès local, que Robolectric ne rappelle jamais. */
  @Implements(WifiManager.class)
  public static class Hotspot extends ShadowWifiManager {
    /**
     * Set when the plugin requests the hotspot. The test clears it to detect the next request and
     * calls it to act as the system.
     */
    WifiManager.LocalOnlyHotspotCallback callback;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback,
        Handler handler) {
      this.callback = callback;
    }
  }

  @Test
  @Config(shadows = Hotspot.class)
  public void linkOpenFailsWithoutHotspotAnswerOrWhenItStopsFirst() throws Exception {
    Page page = Page.start();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.NEARBY_WIFI_DEVICES);
    ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Sous Robolectric, startLocalOnlyHotspot n'appelle ni onStarted ni onFailed.
    String open = page.call("linkOpen", Page.json("id", id(1)));
    // Waiting for that callback ensures the request has been made before time moves on.
    requested(page, cm, null); // le guet du réseau de l'hôte, posé juste avant la demande
    // With no hotspot answer, the call is still pending after 19 s and has resolved with why fail
    // by 20 s.
    page.idleFor(19_000);
    assertNull(page.answer(open, 0));
    page.idleFor(1_000);
    JSONObject r = page.result(open);
    assertFalse(r.getBoolean("ok"));
    assertEquals("fail", r.getString("why"));

    // Le point d'accès démarre puis s'arrête avant d'être annoncé : échec, pas un succès.
    WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    Hotspot hotspot = Shadow.extract(wm);
    // Cleared so that the wait below succeeds only for the new request.
    hotspot.callback = null;
    String stopped = page.call("linkOpen", Page.json("id", id(1)));
    page.until(() -> hotspot.callback != null);
    SoftApConfiguration conf = new SoftApConfiguration.Builder().setSsid("DIRECT-onde")
        .setPassphrase("motdepasse", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
    // The reservation constructor is not public, so it is built by reflection from the WifiManager
    // and the configuration above.
    hotspot.callback.onStarted(ReflectionHelpers.callConstructor(
        WifiManager.LocalOnlyHotspotReservation.class,
        ClassParameter.from(WifiManager.class, wm),
        ClassParameter.from(SoftApConfiguration.class, conf)));
    // Stopping right after starting, before the hotspot is announced, must end in fail after 6 s.
    hotspot.callback.onStopped();
    page.idleFor(6_000);
    JSONObject dead = page.result(stopped);
    assertFalse(dead.getBoolean("ok"));
    assertEquals("fail", dead.getString("why"));
  }

  /** Un id valide : 65 octets commençant par 0x04, en base64url sans bourrage (87 caractères). */
  static String id(int seed) {
    // 65 bytes encode to 87 unpadded base64url characters. raw[0] is 4 and each later byte is
    // seed*31+i cut to a byte, so seeds 1 and 2 give different, repeatable ids.
    byte[] raw = new byte[65];
    raw[0] = 4;
    for (int i = 1; i < raw.length; i++) raw[i] = (byte) (seed * 31 + i);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
  }

  /** Le port où l'appli écoute vraiment (39721, sinon un port libre). */
  private static int lanPort(Page page) {
    // Reads the plugin's lan field, then that object's port field, by reflection.
    Object plugin = page.app().getBridge().getPlugin("OndePhone").getInstance();
    return ReflectionHelpers.getField(ReflectionHelpers.getField(plugin, "lan"), "port");
  }

  /** Le rappel réseau que l'appli enregistre (autre que old) ; le plugin tourne sur son fil. */
  private static ConnectivityManager.NetworkCallback requested(
      Page page, ConnectivityManager cm, ConnectivityManager.NetworkCallback old) {
    // A one-element array lets the lambda hand back what it finds; the first registered callback
    // other than old wins.
    ConnectivityManager.NetworkCallback[] found = new ConnectivityManager.NetworkCallback[1];
    // Polled through page.until because the registration happens on the plugin's thread.
    page.until(() -> {
      for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
        if (cb != old && found[0] == null) found[0] = cb;
      }
      return found[0] != null;
    });
    return found[0];
  }
}
