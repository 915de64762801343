/*
 * Runs a Bluetooth Low Energy link that lets nearby devices find each other, read each other's
 * identity card and pass text notes in chunks. Advertising and a GATT server make this device
 * visible and readable, and scanning finds peers that carry the same service UUID. Each sighting
 * is either resolved from its 8-character hint, served from a cached profile or answered with a
 * GATT read of the peer's IDENTITY characteristic. Only one outgoing client operation runs at a
 * time: reads and sends share the reading/sending flags, a single queued send and the opCounter
 * generation number that makes stale callbacks stand down. Most state is touched on the main
 * looper, and binder-thread callbacks post back to it.
 */
package app.lorvitia;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NearRadio {
  /**
   * Length of the advertised hint, in bytes on the sending side and in characters on the scanning
   * side; the two agree because tokens are ASCII.
   */
  private static final int HINT_LEN = 8;
  /**
   * Primary service UUID: it is the advertised UUID, the scan filter, the service-data key that
   * carries the hint, and the GATT service holding the three characteristics below.
   */
  static final UUID SERVICE = UUID.fromString("f6e0d001-0de1-4b1e-8a64-657370656f01");
  static final UUID IDENTITY = UUID.fromString("f6e0d001-0de1-4b1e-8a64-657370656f02");
  static final UUID NOTE = UUID.fromString("f6e0d001-0de1-4b1e-8a64-657370656f03");
  static final UUID ACK = UUID.fromString("f6e0d001-0de1-4b1e-8a64-657370656f04");
  /**
   * Standard Client Characteristic Configuration Descriptor UUID, which a client writes to turn on
   * notifications for ACK.
   */
  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  /**
   * Receives every peer sighting (name and keys may be empty when only the id is known) and every
   * fully reassembled incoming note.
   */
  interface Sink {
    void onPerson(String id, String name, String px, String py);
    void onNote(String text);
  }

  /**
   * Completion callback for a send; it gets false for rejection, replacement in the queue,
   * timeout, link failure or stop.
   */
  interface Done {
    void done(boolean ok);
  }

  private final Sink sink;
  /**
   * Main-looper handler that serialises state changes coming from scan, GATT and broadcast
   * callbacks.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Last identity read per peer id, reused for 60 seconds so repeated sightings skip another GATT
   * read.
   */
  private final Map<String, Profile> profiles = new HashMap<>();
  /**
   * Time of the last onPerson call per id, used by emit to throttle reports to one every 2
   * seconds.
   */
  private final Map<String, Long> emitted = new HashMap<>();
  /**
   * Last seen BluetoothDevice per peer id; send only accepts targets found here.
   */
  private final Map<String, BluetoothDevice> devices = new HashMap<>();
  /**
   * Partly received notes keyed by sender address plus transfer id.
   */
  private final Map<String, Assembly> incoming = new HashMap<>();
  /**
   * Negotiated server-side MTU per remote address. Server callbacks write and read it without
   * posting to main, which is why it is a concurrent map.
   */
  private final Map<String, Integer> linkMtu = new ConcurrentHashMap<>();
  private Context appContext;
  private BluetoothLeAdvertiser advertiser;
  private AdvertiseCallback advertiseCallback;
  private BluetoothLeScanner scanner;
  private ScanCallback scanCallback;
  private BluetoothGattServer server;
  private BluetoothGatt client;
  private BroadcastReceiver radioWatch;
  private String selfId = "";
  private String selfName = "";
  private String selfX = "";
  private String selfY = "";
  /**
   * Bytes served for IDENTITY reads. They are rebuilt whenever open or the identity changes, and
   * are volatile because the server read callback reads them off the main thread.
   */
  private volatile byte[] identity = new byte[0];
  /**
   * open selects between publishing the full identity and a rotating token; rotating keeps at most
   * one rotate task scheduled.
   */
  private boolean open, rotating;
  /**
   * seeking and watching choose the scan mode; reading and sending mark the single client
   * operation in progress.
   */
  private boolean seeking, watching, reading, sending;
  /**
   * One-slot queue for a send that arrived while a read or send was running; pump starts it later.
   */
  private String waitId;
  private String waitBody;
  private Done waitDone;
  private Done sendDone;
  /**
   * Generation number bumped by each new read, each new send and stop. Callbacks capture it as id
   * and do nothing when it no longer matches.
   */
  private int opCounter;

  NearRadio(Sink sink) {
    this.sink = sink;
  }

  void setOpen(boolean value) {
    main.post(
        () -> {
          if (open == value) return;
          open = value;
          // The served bytes depend on open, so they are rebuilt before re-advertising with the
          // token that matches the new mode.
          identity = identityBytes();
          if (advertiser != null) startAdvert();
        });
  }

  void setIdentity(Context context, String id, String name, String px, String py) {
    appContext = context.getApplicationContext();
    // Each value is validated; an id that fails cleanId becomes empty, and startAdvert then does
    // nothing.
    selfId = cleanId(id);
    selfName = clip(name, 24);
    selfX = cleanKey(px);
    selfY = cleanKey(py);
    identity = identityBytes();
    if (advertiser != null) startAdvert();
  }

  void send(String id, String body, Done done) {
    main.post(
        () -> {
          String target = cleanId(id);
          // A send needs a valid target id already seen by a scan and a non-empty body of at most
          // 1,500,000 chars; otherwise it fails at once.
          if (target.isEmpty()
              || body == null
              || body.isEmpty()
              || body.length() > 1_500_000
              || devices.get(target) == null) {
            if (done != null) done.done(false);
            return;
          }
          // Example: while A is queued, a call for B fails A with false and puts B in the slot.
          if (sending || reading) {
            // a radio round in progress: queue one pending send, fail it if replaced
            if (waitDone != null) waitDone.done(false);
            waitId = target;
            waitBody = body;
            waitDone = done;
            return;
          }
          beginSend(target, body, done);
        });
  }

  /**
   * Advertising is split in two: the advert itself carries only the service UUID, while the scan
   * response carries the 8-byte hint as service data. Each call stops the previous advertisement
   * before starting a new one, so the hint can change.
   */
  void startAdvert() {
    if (appContext == null || selfId.isEmpty()) return;
    BluetoothAdapter adapter = adapter();
    if (adapter == null || !adapter.isEnabled()) return;
    watchRadio();
    // The GATT server is opened first so a peer that connects from the advertisement finds the
    // service; openServer returns early if one is already open.
    openServer(adapter);
    BluetoothLeAdvertiser next = adapter.getBluetoothLeAdvertiser();
    if (next == null) return;
    if (advertiser != null && advertiseCallback != null) {
      try {
        advertiser.stopAdvertising(advertiseCallback);
      } catch (Exception ignore) {
      }
    }
    advertiser = next;
    AdvertiseSettings settings = new AdvertiseSettings.Builder()
        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
        .setConnectable(true)
        .build();
    AdvertiseData advert = new AdvertiseData.Builder()
        .addServiceUuid(new ParcelUuid(SERVICE))
        .setIncludeDeviceName(false)
        .setIncludeTxPowerLevel(false)
        .build();
    // When open, the hint is the first 8 bytes of selfId. Otherwise it is NearKey's token for the
    // current slot, which rotate refreshes as each slot ends.
    String token = open ? selfId : NearKey.token(selfId, NearKey.slot());
    byte[] tokenBytes = token.getBytes(StandardCharsets.UTF_8);
    if (tokenBytes.length > HINT_LEN)
      tokenBytes = Arrays.copyOf(tokenBytes, HINT_LEN);
    // The rotation timer is scheduled only once; rotate then re-arms itself.
    if (!rotating) {
      rotating = true;
      main.postDelayed(rotate, NearKey.untilNext());
    }
    AdvertiseData response = new AdvertiseData.Builder()
        .addServiceData(new ParcelUuid(SERVICE), tokenBytes)
        .setIncludeDeviceName(false)
        .build();
    // A new callback object is made for each start so stopAdvertising can later name exactly this
    // advertisement. If the start throws, it is dropped so no stop is tried against it.
    advertiseCallback = new AdvertiseCallback() {};
    try {
      advertiser.startAdvertising(settings, advert, response, advertiseCallback);
    } catch (Exception failed) {
      advertiseCallback = null;
    }
  }

  // key rotation: re-aim the token advertisement at the new slot
  private final Runnable rotate =
      new Runnable() {
        @Override
        public void run() {
          // Only hidden mode needs a new token each slot; an open advert keeps the fixed selfId
          // prefix. The task re-posts itself either way.
          if (advertiser != null && !open) startAdvert();
          main.postDelayed(this, NearKey.untilNext());
        }
      };

  /**
   * Ambient watching starts a balanced scan unless a low-latency seek scan is already running,
   * which watching then shares.
   */
  void watch() {
    watching = true;
    if (!seeking) startScan(false);
  }

  /**
   * Ending a seek falls back to the balanced scan if watching, or stops scanning.
   */
  void ease() {
    seeking = false;
    if (watching) startScan(false);
    else stopScanOnly();
  }

  // seek=true scans at low latency; false = ambient watch at balanced mode
  boolean startScan(boolean seek) {
    // The mode is recorded before any early return, so a later radio-on broadcast restarts the
    // scan in this mode.
    seeking = seek;
    if (appContext == null) return false;
    BluetoothAdapter adapter = adapter();
    if (adapter == null || !adapter.isEnabled()) return false;
    // Before Android 12 the scan is refused while location services are off.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !locationOn()) return false;
    watchRadio();
    startAdvert();
    // Any earlier scan is stopped first, so only one scan callback is ever registered.
    stopScanOnly();
    scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) return false;
    ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(seek ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED)
        .build();
    // From Android 8 the settings are rebuilt with legacy scanning so that only legacy
    // advertisements are reported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      settings = new ScanSettings.Builder().setScanMode(seek ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED).setLegacy(true).build();
    ScanFilter filter = new ScanFilter.Builder()
        .setServiceUuid(new ParcelUuid(SERVICE))
        .build();
    scanCallback =
        new ScanCallback() {
          @Override
          public void onScanResult(int type, ScanResult result) {
            // Scan results arrive off the main thread and are posted so onFound runs with the rest
            // of the state.
            main.post(() -> onFound(result));
          }
        };
    try {
      scanner.startScan(Arrays.asList(filter), settings, scanCallback);
      return true;
    } catch (Exception failed) {
      scanCallback = null;
      return false;
    }
  }

  void stopScan() {
    seeking = false;
    stopScanOnly();
  }

  void stop() {
    // Bumping the generation makes every open read and send callback stand down. All flags and
    // queue slots are cleared before the in-flight and queued Done callbacks are told false.
    opCounter++;
    seeking = false;
    watching = false;
    reading = false;
    // The send in flight is told it failed, since its callbacks now stand down.
    Done inFlight = sending ? sendDone : null;
    sending = false;
    sendDone = null;
    Done pending = waitDone;
    waitDone = null;
    waitId = null;
    waitBody = null;
    if (inFlight != null) inFlight.done(false);
    if (pending != null) pending.done(false);
    stopScanOnly();
    if (advertiser != null && advertiseCallback != null) {
      try {
        advertiser.stopAdvertising(advertiseCallback);
      } catch (Exception ignore) {
      }
    }
    advertiser = null;
    advertiseCallback = null;
    closeClient();
    closeServer();
    linkMtu.clear();
    if (appContext != null && radioWatch != null) {
      try {
        appContext.unregisterReceiver(radioWatch);
      } catch (Exception ignore) {
      }
      radioWatch = null;
    }
  }

  boolean locationOn() {
    if (appContext == null) return false;
    LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) return false;
    // Android 9 offers a single location switch; older releases count GPS or network provider as
    // on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  boolean bluetoothOn() {
    BluetoothAdapter adapter = adapter();
    return adapter != null && adapter.isEnabled();
  }

  private void onFound(ScanResult result) {
    if (result == null || result.getDevice() == null) return;
    ScanRecord record = result.getScanRecord();
    if (record == null) return;
    // Only sightings with a valid 8-character hint pass. A hint that is a prefix of our own id is
    // our open advertisement echoed back, so it is skipped.
    String token = hintOf(record.getServiceData(new ParcelUuid(SERVICE)));
    if (token.isEmpty() || selfId.startsWith(token)) return;
    BluetoothDevice device = result.getDevice();
    // First path: NearKey.who turns the hint into a full id, so the device is recorded and
    // reported without a name or keys.
    String id = NearKey.who(token);
    if (!id.isEmpty() && !id.equals(selfId)) {
      devices.put(id, device);
      if (seeking || watching) emit(id, "", "", "");
      return;
    }
    // Second path: the hint is the prefix of an id read earlier, and a read under 60 seconds old
    // is reused. Example: read at t=10 s, seen again at t=50 s reuses it; seen at t=75 s goes on
    // to a fresh read.
    String knownId = knownId(token);
    if (!knownId.isEmpty()) {
      Profile profile = profiles.get(knownId);
      long now = SystemClock.elapsedRealtime();
      if (profile != null && now - profile.readAt < 60_000L) {
        devices.put(knownId, device);
        if (seeking || watching) emit(knownId, profile.name, profile.x, profile.y);
        return;
      }
    }
    // Last path: a GATT read, started only while scanning is wanted and no read or send is
    // running; otherwise the sighting is dropped until the next advertisement.
    if ((seeking || watching) && !reading && !sending) readIdentity(device, token);
  }

  /**
   * The bytes are decoded, trimmed and cut to 8 chars, then must be exactly 8 URL-safe base64
   * characters. Shorter or malformed hints give an empty string.
   */
  private static String hintOf(byte[] data) {
    if (data == null || data.length == 0) return "";
    String hint = new String(data, StandardCharsets.UTF_8).trim();
    if (hint.length() > HINT_LEN) hint = hint.substring(0, HINT_LEN);
    return hint.length() == HINT_LEN && hint.matches("[A-Za-z0-9_-]{8}")
        ? hint
        : "";
  }

  /**
   * Matches the hint as a prefix of cached profile ids. If several match, which one is returned
   * follows HashMap order.
   */
  private String knownId(String token) {
    for (String id : profiles.keySet()) if (id.startsWith(token)) return id;
    return "";
  }

  private void readIdentity(BluetoothDevice device, String token) {
    // Taking a new generation and closing any old client make callbacks of an earlier connection
    // stop short.
    int id = ++opCounter;
    closeClient();
    reading = true;
    BluetoothGattCallback callback =
        new BluetoothGattCallback() {
          // Guards discover so service discovery starts only once, whichever of the MTU callback
          // or the 1.5-second fallback comes first.
          boolean opened;

          void discover(BluetoothGatt gatt) {
            if (id != opCounter || opened) return;
            opened = true;
            try {
              gatt.discoverServices();
            } catch (Exception failed) {
              fail(gatt, id);
            }
          }

          @Override
          public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (id != opCounter) {
              closeQuiet(gatt);
              return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
              try {
                // A larger MTU lets the identity JSON come back in fewer read pieces. Discovery
                // waits for onMtuChanged, with a 1.5-second fallback if that callback never comes.
                gatt.requestMtu(517);
              } catch (Exception failed) {
                discover(gatt);
              }
              main.postDelayed(() -> discover(gatt), 1500L);
              return;
            }
            // A drop before finish or fail clears reading, so the queued send can go.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
              closeQuiet(gatt);
              main.post(
                  () -> {
                    if (client == gatt) client = null;
                    if (id != opCounter || !reading) return;
                    reading = false;
                    pump();
                  });
            }
          }

          @Override
          public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            discover(gatt);
          }

          @Override
          public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any failure along discovery or read ends the operation through fail, which frees the
            // radio for the next operation.
            if (id != opCounter || status != BluetoothGatt.GATT_SUCCESS) {
              fail(gatt, id);
              return;
            }
            BluetoothGattService service = gatt.getService(SERVICE);
            BluetoothGattCharacteristic identity =
                service == null ? null : service.getCharacteristic(IDENTITY);
            if (identity == null) {
              fail(gatt, id);
              return;
            }
            try {
              if (!gatt.readCharacteristic(identity)) fail(gatt, id);
            } catch (Exception failed) {
              fail(gatt, id);
            }
          }

          @Override
          public void onCharacteristicRead(
              BluetoothGatt gatt,
              BluetoothGattCharacteristic characteristic,
              byte[] data,
              int status) {
            // Android 13 delivers the value in this overload; older releases use the deprecated
            // one below. Each checks the SDK level so finish runs once per read.
            if (Build.VERSION.SDK_INT >= 33) finish(gatt, status, data, token, id);
          }

          @Override
          @Deprecated
          public void onCharacteristicRead(
              BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (Build.VERSION.SDK_INT < 33)
              finish(gatt, status, characteristic.getValue(), token, id);
          }
        };
    try {
      client = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE);
    } catch (Exception failed) {
      client = null;
    }
    if (client == null) {
      reading = false;
      pump();
      return;
    }
    // Hard 8-second limit on the whole read; it only acts if this read is still the current one
    // and still running.
    main.postDelayed(
        () -> {
          if (id != opCounter || !reading) return;
          BluetoothGatt gatt = client;
          reading = false;
          client = null;
          closeQuiet(gatt);
          pump();
        },
        8_000L);
  }

  /**
   * Parses the identity JSON on the main thread. The id must pass cleanId and start with the
   * advertised hint, so a card cannot claim a different id from the one hinted; a mismatch leaves
   * idKey empty and nothing is stored. A closed peer serves "{}", which also yields an empty id.
   * The radio is freed before disconnecting.
   */
  private void finish(BluetoothGatt gatt, int status, byte[] data, String token, int id) {
    main.post(
        () -> {
          if (id != opCounter) {
            closeQuiet(gatt);
            return;
          }
          String idKey = "";
          String name = "";
          String px = "";
          String py = "";
          if (status == BluetoothGatt.GATT_SUCCESS && data != null && data.length > 0) {
            try {
              JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
              idKey = cleanId(json.optString("id", ""));
              if (!idKey.isEmpty() && !idKey.startsWith(token)) idKey = "";
              name = clip(json.optString("name", ""), 24);
              px = cleanKey(json.optString("x", ""));
              py = cleanKey(json.optString("y", ""));
            } catch (Exception ignored) {
            }
          }
          if (!idKey.isEmpty() && !idKey.equals(selfId)) {
            devices.put(idKey, gatt.getDevice());
            Profile profile = new Profile();
            profile.name = name;
            profile.x = px;
            profile.y = py;
            profile.readAt = SystemClock.elapsedRealtime();
            profiles.put(idKey, profile);
            emit(idKey, name, px, py);
          }
          reading = false;
          pump();
          try {
            gatt.disconnect();
          } catch (Exception failed) {
            closeQuiet(gatt);
          }
        });
  }

  /**
   * Frees the radio for the queued send and drops the link; a stale generation just closes the
   * link.
   */
  private void fail(BluetoothGatt gatt, int id) {
    main.post(
        () -> {
          if (id != opCounter) {
            closeQuiet(gatt);
            return;
          }
          reading = false;
          pump();
          try {
            gatt.disconnect();
          } catch (Exception failed) {
            closeQuiet(gatt);
          }
        });
  }

  /**
   * Ignores empty ids and our own id, and throttles per id: a report at t=1.0 s blocks the same id
   * until t=3.0 s.
   */
  private void emit(String id, String name, String px, String py) {
    if (id.isEmpty() || id.equals(selfId)) return;
    long now = SystemClock.elapsedRealtime();
    Long last = emitted.get(id);
    if (last != null && now - last < 2_000L) return;
    emitted.put(id, now);
    sink.onPerson(id, name, px, py);
  }

  /**
   * Opened once and reused until closeServer. It exposes IDENTITY for reads, NOTE for chunk writes
   * and ACK for notifications.
   */
  private void openServer(BluetoothAdapter adapter) {
    if (server != null || appContext == null) return;
    BluetoothManager manager = manager();
    if (manager == null) return;
    server =
        manager.openGattServer(
            appContext,
            new BluetoothGattServerCallback() {
              @Override
              public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                if (device != null && newState == BluetoothProfile.STATE_DISCONNECTED)
                  linkMtu.remove(device.getAddress());
              }

              @Override
              public void onMtuChanged(BluetoothDevice device, int mtu) {
                // 23 is the smallest ATT MTU, so smaller reports are ignored.
                if (device != null && mtu >= 23) linkMtu.put(device.getAddress(), mtu);
              }

              @Override
              public void onCharacteristicReadRequest(
                  BluetoothDevice device,
                  int requestId,
                  int offset,
                  BluetoothGattCharacteristic characteristic) {
                if (server == null) return;
                byte[] value = identity;
                // An offset equal to the length is allowed and returns an empty piece, which ends
                // a long read.
                if (offset < 0 || offset > value.length) {
                  server.sendResponse(
                      device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                  return;
                }
                int chunk = 23;
                if (device != null) {
                  Integer linkMtuValue = linkMtu.get(device.getAddress());
                  if (linkMtuValue != null && linkMtuValue >= 23) chunk = linkMtuValue;
                }
                // A read response holds MTU minus 1 bytes. Example: 100-byte card, MTU 23: offset
                // 0 returns bytes 0..21, the client asks again at 22, and so on.
                int end = Math.min(value.length, offset + chunk - 1);
                server.sendResponse(
                    device,
                    requestId,
                    BluetoothGatt.GATT_SUCCESS,
                    offset,
                    Arrays.copyOfRange(value, offset, end));
              }

              @Override
              public void onCharacteristicWriteRequest(
                  BluetoothDevice device,
                  int requestId,
                  BluetoothGattCharacteristic characteristic,
                  boolean preparedWrite,
                  boolean responseNeeded,
                  int offset,
                  byte[] value) {
                if (server == null) return;
                // Each chunk must come in one plain write at offset 0, since the 8-byte header
                // sits at the start of value; prepared or offset writes are refused.
                if (preparedWrite || offset != 0 || value == null) {
                  if (responseNeeded)
                    server.sendResponse(
                        device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
                  return;
                }
                // The write is acknowledged before the chunk is processed, so the reply is not
                // held up by reassembly.
                if (responseNeeded)
                  server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
                takeChunk(device, value);
              }

              @Override
              public void onDescriptorWriteRequest(
                  BluetoothDevice device,
                  int requestId,
                  BluetoothGattDescriptor descriptor,
                  boolean preparedWrite,
                  boolean responseNeeded,
                  int offset,
                  byte[] value) {
                // CCCD writes are only acknowledged; the server notifies ACK whenever a note
                // completes, whatever was written.
                if (server != null && responseNeeded)
                  server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
              }
            });
    if (server == null) return;
    BluetoothGattCharacteristic identity =
        new BluetoothGattCharacteristic(
            IDENTITY,
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
    BluetoothGattCharacteristic note =
        new BluetoothGattCharacteristic(
            NOTE,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    BluetoothGattCharacteristic ack =
        new BluetoothGattCharacteristic(
            ACK,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    ack.addDescriptor(
        new BluetoothGattDescriptor(
            CCCD,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    service.addCharacteristic(identity);
    service.addCharacteristic(note);
    service.addCharacteristic(ack);
    server.addService(service);
  }

  /**
   * Chunk header: "N1", then 16-bit big-endian index, count and transfer id, then data. Entries
   * older than 60 seconds are purged on each arrival. A different count under the same key
   * restarts the assembly, and a repeated index is ignored. Example: bytes 4 and 5 equal 0x01 and
   * 0x2C give count 300.
   */
  private void takeChunk(BluetoothDevice device, byte[] value) {
    if (value.length < 8) return;
    long now = SystemClock.elapsedRealtime();
    incoming.entrySet().removeIf(entry -> now - entry.getValue().startedAt > 60_000L);
    int index = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
    int count = ((value[4] & 0xFF) << 8) | (value[5] & 0xFF);
    int tid = ((value[6] & 0xFF) << 8) | (value[7] & 0xFF);
    if (value[0] != 'N' || value[1] != '1' || count < 1 || count > 4000 || index >= count) return;
    String key = device.getAddress() + ":" + tid;
    Assembly assembly = incoming.get(key);
    if (assembly == null || assembly.count != count) {
      assembly = new Assembly();
      assembly.count = count;
      assembly.tid = tid;
      assembly.parts = new byte[count][];
      assembly.startedAt = SystemClock.elapsedRealtime();
      incoming.put(key, assembly);
    }
    if (assembly.parts[index] == null) {
      assembly.parts[index] = Arrays.copyOfRange(value, 8, value.length);
      assembly.got++;
    }
    if (assembly.got < assembly.count) return;
    // The entry is removed before joining, so a late duplicate chunk starts a new assembly instead
    // of being counted again.
    incoming.remove(key);
    int total = 0;
    for (byte[] part : assembly.parts) total += part.length;
    if (total <= 0 || total > 1_500_000) return;
    byte[] all = new byte[total];
    int at = 0;
    for (byte[] part : assembly.parts) {
      System.arraycopy(part, 0, all, at, part.length);
      at += part.length;
    }
    // The ack echoes the transfer id; sink delivery is posted to main like all other sink calls.
    ack(device, assembly.tid);
    String body = new String(all, StandardCharsets.UTF_8);
    main.post(() -> sink.onNote(body));
  }

  private void ack(BluetoothDevice device, int tid) {
    if (server == null) return;
    BluetoothGattService service = server.getService(SERVICE);
    BluetoothGattCharacteristic characteristic =
        service == null ? null : service.getCharacteristic(ACK);
    if (characteristic == null) return;
    // Transfer id as two big-endian bytes; false asks for a notification rather than an
    // indication.
    byte[] data = new byte[] {(byte) (tid >> 8), (byte) tid};
    try {
      if (Build.VERSION.SDK_INT >= 33)
        server.notifyCharacteristicChanged(device, characteristic, false, data);
      else {
        characteristic.setValue(data);
        server.notifyCharacteristicChanged(device, characteristic, false);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Runs one note transfer: connect, raise MTU, discover, subscribe to ACK, write chunks one at a
   * time, then wait for the ack notification. A target that has vanished since queueing fails and
   * lets the queue move on.
   */
  private void beginSend(String target, String body, Done done) {
    BluetoothDevice device = devices.get(target);
    if (device == null) {
      if (done != null) done.done(false);
      pump();
      return;
    }
    int id = ++opCounter;
    closeClient();
    reading = false;
    sending = true;
    sendDone = done;
    AtomicBoolean connected = new AtomicBoolean(false);
    byte[] payload = body.getBytes(StandardCharsets.UTF_8);
    // Low 16 bits of the uptime clock, which fit the two header bytes.
    int tid = (int) (SystemClock.elapsedRealtime() & 0xffff);
    // One-element arrays let the callback's methods share the prepared chunks and the next index.
    final byte[][][] chunks = new byte[1][][];
    final int[] next = {0};
    BluetoothGattCallback callback =
        new BluetoothGattCallback() {
          // Starts at the 23-byte default and only grows on a successful MTU change.
          int mtu = 23;
          boolean begun;

          void discover(BluetoothGatt gatt) {
            if (begun) return;
            begun = true;
            try {
              gatt.discoverServices();
            } catch (Exception failed) {
              failSend(gatt, done, id);
            }
          }

          @Override
          public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (id != opCounter) {
              closeQuiet(gatt);
              return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
              connected.set(true);
              try {
                gatt.requestMtu(517);
              } catch (Exception failed) {
                discover(gatt);
              }
              main.postDelayed(
                  () -> {
                    if (id == opCounter && sending) discover(gatt);
                  },
                  1500L);
              return;
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
              closeQuiet(gatt);
              main.post(
                  () -> {
                    if (client == gatt) client = null;
                    if (id != opCounter || !sending) return;
                    sending = false;
                    if (done != null) done.done(false);
                    pump();
                  });
            }
          }

          @Override
          public void onMtuChanged(BluetoothGatt gatt, int value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && value > mtu) mtu = value;
            discover(gatt);
          }

          @Override
          public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (id != opCounter || status != BluetoothGatt.GATT_SUCCESS) {
              failSend(gatt, done, id);
              return;
            }
            BluetoothGattService service = gatt.getService(SERVICE);
            BluetoothGattCharacteristic note = service == null ? null : service.getCharacteristic(NOTE);
            BluetoothGattCharacteristic ackCharacteristic =
                service == null ? null : service.getCharacteristic(ACK);
            if (note == null || ackCharacteristic == null) {
              failSend(gatt, done, id);
              return;
            }
            // payload per chunk: MTU less the 3-byte ATT header and the 8-byte chunk header
            int size = Math.max(8, Math.min(480, mtu - 11));
            // Ceiling division; the body is never empty here, so count is at least 1.
            int count = Math.max(1, (payload.length + size - 1) / size);
            byte[][] prepared = new byte[count][];
            for (int i = 0; i < count; i++) {
              int from = i * size;
              int part = Math.min(size, payload.length - from);
              byte[] buffer = new byte[8 + part];
              buffer[0] = 'N';
              buffer[1] = '1';
              buffer[2] = (byte) (i >> 8);
              buffer[3] = (byte) i;
              buffer[4] = (byte) (count >> 8);
              buffer[5] = (byte) count;
              buffer[6] = (byte) (tid >> 8);
              buffer[7] = (byte) tid;
              System.arraycopy(payload, from, buffer, 8, part);
              prepared[i] = buffer;
            }
            chunks[0] = prepared;
            try {
              // Notifications on ACK are enabled and the CCCD written before any chunk, so the
              // receiver's ack cannot arrive before the subscription.
              gatt.setCharacteristicNotification(ackCharacteristic, true);
              BluetoothGattDescriptor descriptor = ackCharacteristic.getDescriptor(CCCD);
              if (descriptor == null) {
                failSend(gatt, done, id);
                return;
              }
              boolean ok;
              if (Build.VERSION.SDK_INT >= 33)
                ok =
                    gatt.writeDescriptor(
                            descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
              else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                ok = gatt.writeDescriptor(descriptor);
              }
              if (!ok) failSend(gatt, done, id);
            } catch (Exception failed) {
              failSend(gatt, done, id);
            }
          }

          @Override
          public void onDescriptorWrite(
              BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (id != opCounter || status != BluetoothGatt.GATT_SUCCESS) {
              failSend(gatt, done, id);
              return;
            }
            // Only one GATT write can be outstanding, so chunks go one per onCharacteristicWrite.
            writeNext(gatt);
          }

          void writeNext(BluetoothGatt gatt) {
            if (id != opCounter || chunks[0] == null || next[0] >= chunks[0].length) return;
            BluetoothGattService service = gatt.getService(SERVICE);
            BluetoothGattCharacteristic note = service == null ? null : service.getCharacteristic(NOTE);
            if (note == null) {
              failSend(gatt, done, id);
              return;
            }
            byte[] data = chunks[0][next[0]];
            try {
              boolean ok;
              if (Build.VERSION.SDK_INT >= 33)
                ok =
                    gatt.writeCharacteristic(
                            note,
                            data,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothGatt.GATT_SUCCESS;
              else {
                note.setValue(data);
                note.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                ok = gatt.writeCharacteristic(note);
              }
              if (!ok) failSend(gatt, done, id);
            } catch (Exception failed) {
              failSend(gatt, done, id);
            }
          }

          @Override
          public void onCharacteristicWrite(
              BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (id != opCounter || status != BluetoothGatt.GATT_SUCCESS) {
              failSend(gatt, done, id);
              return;
            }
            // After the last chunk nothing more is written; the send waits for the ack or the
            // 15-second limit.
            next[0]++;
            if (chunks[0] != null && next[0] < chunks[0].length) writeNext(gatt);
          }

          @Override
          public void onCharacteristicChanged(
              BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Android 13 uses this overload and older releases the deprecated one below; the SDK
            // checks keep one ack per notification.
            if (Build.VERSION.SDK_INT >= 33) gotAck(gatt, value, id, done);
          }

          @Override
          @Deprecated
          public void onCharacteristicChanged(
              BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < 33)
              gotAck(gatt, characteristic.getValue(), id, done);
          }
        };
    try {
      client = device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE);
    } catch (Exception failed) {
      client = null;
    }
    if (client == null) {
      sending = false;
      if (done != null) done.done(false);
      pump();
      return;
    }
    // Two limits: 8 seconds to connect, and 15 seconds for the whole transfer.
    main.postDelayed(
        () -> {
          if (id == opCounter && sending && !connected.get()) failSend(client, done, id);
        },
        8_000L);
    main.postDelayed(
        () -> {
          if (id == opCounter && sending) failSend(client, done, id);
        },
        15_000L);
  }

  private void gotAck(BluetoothGatt gatt, byte[] value, int id, Done done) {
    main.post(
        () -> {
          // Any ACK notification of at least 2 bytes counts as success.
          boolean ok = value != null && value.length >= 2;
          endSend(gatt, done, id, ok, false);
        });
  }

  private void failSend(BluetoothGatt gatt, Done done, int id) {
    main.post(() -> endSend(gatt, done, id, false, true));
  }

  /**
   * Only the current, still-running send ends, so the first of ack, failure or timeout wins. A
   * success disconnects gently; a failure closes at once. Done is called, then the queue is
   * pumped.
   */
  private void endSend(BluetoothGatt gatt, Done done, int id, boolean ok, boolean dropLink) {
    if (id != opCounter || !sending) return;
    sending = false;
    if (dropLink) {
      closeQuiet(gatt);
      if (client == gatt) client = null;
    } else {
      try {
        gatt.disconnect();
      } catch (Exception failed) {
        closeQuiet(gatt);
      }
    }
    if (done != null) done.done(ok);
    pump();
  }

  /**
   * Starts the queued send once neither a read nor a send runs, clearing the slot first so the
   * send is not started twice.
   */
  private void pump() {
    if (sending || reading) return;
    String id = waitId;
    String body = waitBody;
    Done done = waitDone;
    waitId = null;
    waitBody = null;
    waitDone = null;
    if (id != null && body != null) beginSend(id, body, done);
  }

  /**
   * While closed, readers get "{}", which finish turns into an empty id and ignores.
   */
  private byte[] identityBytes() {
    if (!open) return "{}".getBytes(StandardCharsets.UTF_8);
    try {
      JSONObject json = new JSONObject();
      json.put("id", selfId);
      json.put("name", selfName);
      json.put("x", selfX);
      json.put("y", selfY);
      return json.toString().getBytes(StandardCharsets.UTF_8);
    } catch (Exception failed) {
      return new byte[0];
    }
  }

  private void watchRadio() {
    if (appContext == null || radioWatch != null) return;
    radioWatch =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            int state =
                intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            // Only the adapter turning on matters. The stale server is closed and rebuilt by
            // startAdvert, and scanning resumes in the last requested mode.
            if (state != BluetoothAdapter.STATE_ON) return;
            main.post(
                () -> {
                  // The GATT server went down with the adapter, so a fresh one is opened.
                  closeServer();
                  startAdvert();
                  if (seeking) startScan(true);
                  else if (watching) startScan(false);
                });
          }
        };
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Android 13 takes an explicit export flag; the receiver is not exported, so only the system
    // broadcast reaches it.
    if (Build.VERSION.SDK_INT >= 33)
      appContext.registerReceiver(radioWatch, filter, Context.RECEIVER_NOT_EXPORTED);
    else appContext.registerReceiver(radioWatch, filter);
  }

  private void stopScanOnly() {
    if (scanner != null && scanCallback != null) {
      try {
        scanner.stopScan(scanCallback);
      } catch (Exception ignore) {
      }
    }
    scanner = null;
    scanCallback = null;
  }

  /**
   * The field is cleared before closing, so any later check of client == gatt fails for this
   * connection.
   */
  private void closeClient() {
    BluetoothGatt gatt = client;
    client = null;
    closeQuiet(gatt);
  }

  private void closeServer() {
    if (server == null) return;
    try {
      server.close();
    } catch (Exception ignore) {
    }
    server = null;
  }

  /**
   * Disconnect then close, each guarded, so one failing does not skip the other.
   */
  private void closeQuiet(BluetoothGatt gatt) {
    if (gatt == null) return;
    try {
      gatt.disconnect();
    } catch (Exception ignore) {
    }
    try {
      gatt.close();
    } catch (Exception ignore) {
    }
  }

  private BluetoothAdapter adapter() {
    BluetoothManager manager = manager();
    return manager == null ? null : manager.getAdapter();
  }

  private BluetoothManager manager() {
    if (appContext == null) return null;
    return (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
  }

  /**
   * Accepts 87 URL-safe base64 characters that decode to exactly 65 bytes starting with 4 (87 × 6
   * = 522 bits, 65 whole bytes). Otherwise, including on bad input, it returns empty.
   */
  static String cleanId(String value) {
    if (value == null) return "";
    String out = value.trim();
    if (!out.matches("[A-Za-z0-9_-]{87}")) return "";
    try {
      byte[] raw = Base64.decode(out, Base64.URL_SAFE | Base64.NO_PADDING);
      return raw.length == 65 && raw[0] == 4 ? out : "";
    } catch (IllegalArgumentException failed) {
      return "";
    }
  }

  /**
   * Keys must be 20 to 120 URL-safe base64 characters, or they become empty.
   */
  static String cleanKey(String value) {
    if (value == null) return "";
    String out = value.trim();
    return out.matches("[A-Za-z0-9_-]{20,120}") ? out : "";
  }

  /**
   * Strips control characters and trims, then cuts by code points so surrogate pairs stay whole; a
   * limit of 24 keeps 24 characters even if some need two chars.
   */
  static String clip(String value, int limit) {
    if (value == null) return "";
    String out = value.replaceAll("[\\p{Cntrl}]", "").trim();
    if (out.codePointCount(0, out.length()) <= limit) return out;
    return out.substring(0, out.offsetByCodePoints(0, limit));
  }

  private static final class Profile {
    String name = "";
    String x = "";
    String y = "";
    /**
     * elapsedRealtime of the read, compared against the 60-second reuse window.
     */
    long readAt;
  }

  /**
   * Reassembly of one incoming note; got counts the distinct indexes stored in parts.
   */
  private static final class Assembly {
    int count;
    int got;
    int tid;
    byte[][] parts;
    long startedAt;
  }
}
