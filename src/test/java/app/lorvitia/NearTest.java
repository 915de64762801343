package app.lorvitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NearTest.Advertiser.class)
public class NearTest {

  /** L'appli annonce avec une réponse de scan : la surcharge à quatre arguments, que
   *  ShadowBluetoothLeAdvertiser ne garde pas ; on garde l'annonce et la réponse. */
  @Implements(BluetoothLeAdvertiser.class)
  public static class Advertiser extends ShadowBluetoothLeAdvertiser {
    AdvertiseData advert;
    AdvertiseData response;

    @Implementation
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData advert,
        AdvertiseData response, AdvertiseCallback callback) {
      this.advert = advert;
      this.response = response;
    }
  }

  private static final ParcelUuid SERVICE = new ParcelUuid(NearRadio.SERVICE);

  @Test
  public void setNearAdvertisesTheServiceAndTheSlotToken() throws Exception {
    BluetoothAdapter adapter = bluetooth();
    Page page = Page.start();
    String me = LanTest.id(1);
    JSONObject r = page.result(page.call("setNear", Page.json(
        "id", me, "name", "Moi", "x", LanTest.KEY, "y", LanTest.KEY)));
    assertTrue(r.getBoolean("ok"));
    assertTrue(r.getBoolean("advertising"));
    Advertiser shadow = Shadow.extract(adapter.getBluetoothLeAdvertiser());
    assertTrue(shadow.advert.getServiceUuids().contains(SERVICE));
    // Fermé : la réponse porte les 8 premiers caractères du jeton du créneau, pas l'id.
    String hint = new String(shadow.response.getServiceData().get(SERVICE), StandardCharsets.UTF_8);
    assertEquals(NearKey.token(me, NearKey.slot()).substring(0, 8), hint);

    // Bluetooth coupé puis rallumé : un nouveau serveur GATT porte le service.
    BluetoothGattServer before = gattServer(page);
    for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
      RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
          BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
      page.idle();
    }
    BluetoothGattServer after = gattServer(page);
    assertNotSame(before, after);
    assertNotNull(after.getService(NearRadio.SERVICE));
  }

  @Test
  public void aKnownContactsTokenInAScanGivesANearEvent() throws Exception {
    BluetoothAdapter adapter = bluetooth();
    Page page = Page.start();
    String friend = LanTest.id(2);
    page.result(page.call("setKnown", Page.json("ids", new JSONArray().put(friend))));
    String near = page.listen("near");
    page.result(page.call("setNear", Page.json("id", LanTest.id(1), "name", "Moi")));
    Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    assertEquals(1, scans.size());
    String hint = NearKey.token(friend, NearKey.slot()).substring(0, 8);
    ScanResult seen = new ScanResult(adapter.getRemoteDevice("11:22:33:44:55:66"),
        ScanRecord.parseFromBytes(advert(hint)), -60, 0L);
    scans.iterator().next().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, seen);
    page.idle();
    List<JSONObject> got = page.events(near);
    assertEquals(1, got.size());
    JSONObject who = got.get(0);
    assertEquals(friend, who.getString("id"));
    assertEquals("", who.getString("name"));
    assertEquals("", who.getString("x"));
    assertEquals("", who.getString("y"));

    // Un envoi en cours quand l'appli se ferme : la page apprend qu'il n'est pas parti.
    String send = page.call("sendNear", Page.json("id", friend, "body", "{\"m\":1}"));
    page.activity.pause().stop().destroy();
    assertFalse(page.result(send).getBoolean("ok"));
  }

  /** Le serveur GATT que la radio de proximité a ouvert. */
  private static BluetoothGattServer gattServer(Page page) {
    Object plugin = page.app().getBridge().getPlugin("OndePhone").getInstance();
    return ReflectionHelpers.getField(ReflectionHelpers.getField(plugin, "near"), "server");
  }

  /** Bluetooth allumé, autorisations de proximité accordées. */
  private static BluetoothAdapter bluetooth() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return adapter;
  }

  /** Annonce et réponse de scan reçues : liste d'UUID 128 bits (0x07), puis données de
   *  service 128 bits (0x21) portant l'indice ; octets des UUID en petit-boutiste. */
  private static byte[] advert(String hint) {
    byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
        .putLong(NearRadio.SERVICE.getLeastSignificantBits())
        .putLong(NearRadio.SERVICE.getMostSignificantBits()).array();
    byte[] data = hint.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(2 + 16 + 2 + 16 + data.length)
        .put((byte) 17).put((byte) 0x07).put(uuid)
        .put((byte) (1 + 16 + data.length)).put((byte) 0x21).put(uuid).put(data).array();
  }
}
