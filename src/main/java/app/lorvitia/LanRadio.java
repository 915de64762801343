/*
 * Makes this device findable on the local network and exchanges JSON messages with nearby devices
 * over direct TCP. It advertises a DNS-SD record through NsdManager and browses for the same
 * service type. Found services are resolved one at a time, and each result is reported to the Sink
 * and stored as a route in the peers map. A local server accepts length-prefixed frames, hands
 * each one to the Sink with a token, and answers the sender with one byte once ack is called or
 * the wait runs out. Most state changes are posted to the main-thread handler; peers is also read
 * from sending threads and is guarded by peersLock.
 */
package app.lorvitia;

import android.content.Context;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** Local direct radio: mDNS presence plus direct TCP frames for devices on the same local links. */
final class LanRadio {
    /**
     * Every callback runs on the main thread: emit calls onLan, readOne posts onLanNote, and
     * forget calls onLanGone.
     */
    interface Sink {
        void onLan(String id, String name, String x, String y, String host, int port);

        /**
         * The ack token must be passed back to ack(token, ok) within ACK_MS, or the sender is
         * answered with 0.
         */
        void onLanNote(String text, String ack);

        void onLanGone(String id);
    }

    /**
     * Used both to register and to browse; ourType matches by substring, so a reported type with
     * or without the trailing dot still passes.
     */
    private static final String TYPE = "_onde._tcp.";
    /**
     * If this port cannot be bound, ensureServer falls back to any free port, so callers must use
     * the port it returns.
     */
    private static final int PREFERRED_PORT = 39721;
    /**
     * Limits both directions: send refuses bodies of this size or more, and readOne drops frames
     * whose declared size reaches it.
     */
    private static final int MAX_BODY = 3000000;

    private final Sink sink;
    /**
     * At most 8 inbound connections are handled at once; a connection beyond that is closed
     * without a reply.
     */
    private final Semaphore inSlots = new Semaphore(8);

    private NsdManager nsd;
    private WifiManager.MulticastLock multicastLock;
    private ServerSocket server;
    private Thread acceptThread;
    /**
     * Read by the accept thread, so it must be volatile; the main thread clears it in closeServer.
     */
    private volatile boolean serving;
    /**
     * Bumped by each closeServer; an accept loop keeps the value it started with and exits once
     * the two differ.
     */
    private int serverGen;
    private NsdManager.RegistrationListener reg;
    private NsdManager.DiscoveryListener disc;
    private Context appContext;
    /**
     * True only after openPipe has a bound port; onServiceUnregistered registers again while this
     * holds, which is how a stopAdvert becomes a refresh.
     */
    private boolean wanted;
    private final Handler main = new Handler(android.os.Looper.getMainLooper());
    /**
     * Found services waiting to be resolved, kept free of duplicate service names; the resolving
     * flag allows one resolve at a time.
     */
    private final List<NsdServiceInfo> pending = new ArrayList<>();
    /**
     * Maps a service name to the peer id it resolved to, so forget knows which peer to drop when
     * the service is lost.
     */
    private final Map<String, String> names = new HashMap<>();
    /**
     * Last resolved info for each service name, queued again on every refresh cycle.
     */
    private final Map<String, NsdServiceInfo> known = new HashMap<>();
    private boolean resolving;
    private int refreshGen;
    /**
     * When true the advert carries id, name and the other identity attributes; when false it
     * carries only a token.
     */
    private boolean open;
    private boolean browsing;
    /**
     * stay, hold and awake each keep the pipe alive; quiet runs only once all three are false.
     */
    private boolean stay;
    private boolean hold;
    private boolean awake;
    private boolean rotating;
    private boolean advertising;
    /**
     * Counts automatic discovery restarts after a stop; capped at 3 and reset by openPipe.
     */
    private int rediscover;
    private int port;

    /**
     * The one peer whose route came from pin; emit never replaces this entry with a discovered
     * address.
     */
    private String pinnedId = "";
    /**
     * Network that outgoing sockets to the pinned peer are bound to; captured into Peer when pin
     * runs.
     */
    private volatile Network linkNet;
    private final Object peersLock = new Object();
    private final Map<String, Peer> peers = new HashMap<>();

    LanRadio(Sink sink) {
        this.sink = sink;
    }

    /**
     * A change of mode unregisters the current advert, and onServiceUnregistered registers it
     * again in the new mode.
     */
    void setOpen(boolean on) {
        main.post(() -> {
            if (open != on) {
                open = on;
                if (reg != null) stopAdvert();
            }
        });
    }

    private String id = "", name = "", x = "", y = "";
    /**
     * Starts true, so incoming frames are answered 0 without reaching the Sink until
     * setLocked(false).
     */
    private volatile boolean locked = true;

    /**
     * In closed mode this unregisters the advert at each slot boundary so the re-registration
     * carries a new token; it reposts itself every time, whatever the state.
     */
    private final Runnable rotate = new Runnable() {
        @Override
        public void run() {
            if (wanted && reg != null && !open) {
                stopAdvert();
            }
            main.postDelayed(this, NearKey.untilNext());
        }
    };
    /**
     * Token to a one-slot queue that a readOne worker waits on for the Sink's answer.
     */
    private final java.util.Map<String, java.util.concurrent.BlockingQueue<Boolean>> acks =
            new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.concurrent.atomic.AtomicLong ackSeq =
            new java.util.concurrent.atomic.AtomicLong();

    /**
     * An unknown or expired token is ignored, and offer on the full one-slot queue does not block,
     * so a repeated ack has no effect.
     */
    void ack(String token, boolean ok) {
        java.util.concurrent.BlockingQueue<Boolean> q = token == null ? null : acks.get(token);
        if (q != null) {
            q.offer(ok);
        }
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    void setStay(boolean on) {
        main.post(() -> {
            stay = on;
            if (on && !awake && !id.isEmpty()) {
                openPipe();
            }
            if (!stay && !awake && !hold) quiet();
        });
    }

    /**
     * If the cleaned identity changed while an advert exists, it is unregistered so the record is
     * registered again with the new values.
     */
    void wake(Context context, String pid, String pname, String px, String py) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        main.post(() -> {
            awake = true;
            boolean changed = applyIdentity(pid, pname, px, py);
            openPipe();
            if (changed && reg != null) stopAdvert();
        });
    }

    void sleep() {
        main.post(() -> {
            awake = false;
            if (!stay && !hold) quiet();
        });
    }

    /**
     * Resets every keep-alive flag and the pin, then stops advertising and discovery, closes the
     * server, and forgets all routes.
     */
    void stop(Context context) {
        if (context != null) appContext = context.getApplicationContext();
        main.post(() -> {
            awake = false;
            stay = false;
            hold = false;
            pinnedId = "";
            linkNet = null;
            quiet();
            closeServer();
            synchronized (peersLock) { peers.clear(); }
        });
    }

    /**
     * Runs on the caller's thread, not posted; holding keeps only the server open, without
     * advertising or browsing.
     */
    void holdPipe(boolean on) {
        hold = on;
        if (on) ensureServer();
        else if (!awake && !stay) quiet();
    }

    void setLinkNet(Network net) { linkNet = net; }

    /**
     * Runs on the caller's thread and returns the bound port, or 0 if no socket could be bound.
     */
    int ensureListening(Context context, String pid, String pname, String px, String py) {
        if (context != null) appContext = context.getApplicationContext();
        applyIdentity(pid, pname, px, py);
        ensureServer();
        return port;
    }

    /** Pins a direct route, bound to the current link network, for a nearby id. */
    void pin(String fromId, String host, int port) {
        // Only one pin exists: pinning a different id first removes the old pinned route.
        String from = NearRadio.cleanId(fromId);
        if (from.isEmpty() || host == null || host.isEmpty() || port <= 0 || port > 65535) return;
        synchronized (peersLock) {
            if (!pinnedId.isEmpty() && !pinnedId.equals(from)) peers.remove(pinnedId);
            pinnedId = from;
            peers.put(from, new Peer(host, port, linkNet));
        }
    }

    void unpin() {
        synchronized (peersLock) {
            if (!pinnedId.isEmpty()) peers.remove(pinnedId);
            pinnedId = "";
        }
        linkNet = null;
    }

    /**
     * Blocks the calling thread for the connect (up to CONNECT_MS) and the reply (up to IO_MS);
     * true only when the peer answers 1.
     */
    boolean send(String to, String json) {
        // A quick check on the character count first; the byte length is checked again below
        // because multi-byte UTF-8 can exceed the limit.
        if (json == null || json.isEmpty() || json.length() >= MAX_BODY) return false;
        String key = NearRadio.cleanId(to);
        Peer peer;
        synchronized (peersLock) { peer = peers.get(key); }
        if (peer == null || peer.host == null || peer.host.isEmpty() || peer.port <= 0) return false;
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        if (body.length == 0 || body.length >= MAX_BODY) return false;
        Socket client = new Socket();
        try {
            Network net = peer.net;
            // Pinned routes are bound to their link network; routes from emit have a null net and
            // use default routing.
            if (net != null) net.bindSocket(client);
            client.connect(new InetSocketAddress(peer.host, peer.port), CONNECT_MS);
            client.setSoTimeout(IO_MS);
            // Frame: 4-byte big-endian length, then the body; the peer answers with one byte (1 = accepted).
            OutputStream out = client.getOutputStream();
            // Example: a 300-byte body is 0x0000012C, written as the bytes 0, 0, 1, 44.
            out.write((body.length >>> 24) & 255);
            out.write((body.length >>> 16) & 255);
            out.write((body.length >>> 8) & 255);
            out.write(body.length & 255);
            out.write(body);
            out.flush();
            // The receiver waits up to ACK_MS (6000) before answering, which fits inside this
            // socket's IO_MS read timeout (8000).
            return client.getInputStream().read() == 1;
        } catch (Exception ignored) {
            return false;
        } finally {
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * The first 15 characters of id name the open-mode service; onServiceFound also compares
     * against it to skip our own record.
     */
    private String label() {
        return id.length() <= 15 ? id : id.substring(0, 15);
    }

    /**
     * Stores the cleaned values and reports whether any of the four differs from before.
     */
    private boolean applyIdentity(String nid, String nname, String nx, String ny) {
        String cleanId = NearRadio.cleanId(nid);
        String cleanName = NearRadio.clip(nname, 24);
        String cleanX = NearRadio.cleanKey(nx);
        String cleanY = NearRadio.cleanKey(ny);
        boolean changed = !cleanId.equals(id) || !cleanName.equals(name)
                || !cleanX.equals(x) || !cleanY.equals(y);
        id = cleanId;
        name = cleanName;
        x = cleanX;
        y = cleanY;
        return changed;
    }

    /**
     * Does nothing without an id; it advertises only if ensureServer managed to bind a port.
     */
    private void openPipe() {
        if (id.isEmpty()) return;
        ensureServer();
        browsing = true;
        rediscover = 0;
        wanted = port > 0;
        if (wanted && reg == null) startAdvert();
        if (disc == null) startDiscovery();
        scheduleRefresh();
        refreshLock();
    }

    /**
     * Bumping refreshGen makes any pending refresh callback return without rescheduling.
     */
    private void quiet() {
        wanted = false;
        browsing = false;
        refreshGen++;
        stopAdvert();
        stopDiscovery();
        closeServer();
        refreshLock();
    }

    /**
     * A server that is still open is reused; the port field is updated only when a new socket is
     * bound.
     */
    private void ensureServer() {
        if (server != null && !server.isClosed()) return;
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                s.bind(new InetSocketAddress(PREFERRED_PORT));
            } catch (IOException busy) {
                s.bind(new InetSocketAddress(0));
            }
            server = s;
            port = s.getLocalPort();
            serving = true;
            int generation = serverGen;
            // The generation is captured here so this thread serves only this server and ends once
            // closeServer bumps serverGen.
            acceptThread = new Thread(() -> acceptLoop(generation, s), "onde-lan");
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (IOException failed) {
            server = null;
            port = 0;
            serving = false;
        }
    }

    /**
     * Closing the socket makes a blocked accept throw, and the loop then sees serving false or a
     * changed generation and exits.
     */
    private void closeServer() {
        serving = false;
        serverGen++;
        port = 0;
        ServerSocket s = server;
        server = null;
        if (s != null) try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    private void acceptLoop(int generation, ServerSocket s) {
        while (serving && generation == serverGen && server == s) {
            Socket client;
            try {
                client = s.accept();
            } catch (IOException closed) {
                // An accept error on the current server is retried; only a closed or replaced
                // server ends the loop.
                if (!serving || generation != serverGen) return;
                continue;
            }
            if (!inSlots.tryAcquire()) {
                try { client.close(); } catch (Exception ignored) {}
                continue;
            }
            // The slot is released in finally, so a failing frame still frees its place among the
            // 8.
            Thread worker = new Thread(() -> {
                try {
                    readOne(client);
                } finally {
                    inSlots.release();
                }
            }, "onde-lan-in");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void readOne(Socket client) {
        try {
            client.setSoTimeout(IO_MS);
            InputStream in = client.getInputStream();
            // One overall deadline (CONN_MS, 20000 ms) covers header and body, on top of the
            // per-read IO_MS timeout.
            long deadline = System.currentTimeMillis() + CONN_MS;
            byte[] head = readFully(in, 4, deadline);
            if (head == null) return;
            int size = ((head[0] & 255) << 24) | ((head[1] & 255) << 16)
                    | ((head[2] & 255) << 8) | (head[3] & 255);
            // Rejects sizes below 2, the shortest object being "{}", and the negative sizes that a
            // set high bit produces.
            if (size < 2 || size >= MAX_BODY) return;
            byte[] data = readFully(in, size, deadline);
            if (data == null || data[0] != '{') return;
            String json = new String(data, StandardCharsets.UTF_8);
            OutputStream out = client.getOutputStream();
            // While locked the frame is refused with 0 and the Sink never sees it.
            if (locked) {
                out.write(0);
                out.flush();
                return;
            }
            String token = Long.toString(ackSeq.incrementAndGet());
            java.util.concurrent.BlockingQueue<Boolean> answer =
                    new java.util.concurrent.ArrayBlockingQueue<>(1);
            acks.put(token, answer);
            Boolean ok;
            try {
                main.post(() -> sink.onLanNote(json, token));
                // Waits up to ACK_MS; a timeout leaves ok null, which is answered as 0.
                ok = answer.poll(ACK_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            } finally {
                // Removed in finally, so a late ack finds no queue and is dropped.
                acks.remove(token);
            }
            out.write(Boolean.TRUE.equals(ok) ? 1 : 0);
        } catch (Exception ignored) {
        } finally {
            try { client.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads in chunks of at most 64 KiB, so a 150000-byte body takes at least three reads. It
     * returns null on end of stream or a passed deadline; the deadline is checked only between
     * reads, so a stalled read is limited by the socket timeout.
     */
    private static byte[] readFully(InputStream in, int size, long deadline) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 64 * 1024));
        byte[] buffer = new byte[Math.min(size, 64 * 1024)];
        while (out.size() < size) {
            if (System.currentTimeMillis() > deadline) return null;
            int read = in.read(buffer, 0, Math.min(buffer.length, size - out.size()));
            if (read < 0) return null;
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private void startAdvert() {
        // ensureServer is called again here because an unregister callback can re-advertise after
        // the server was closed.
        if (!wanted || id.isEmpty()) return;
        ensureServer();
        if (port <= 0) return;
        NsdManager manager = manager();
        if (manager == null || reg != null) return;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceType(TYPE);
        info.setPort(port);
        // put skips empty values, so missing identity fields are simply absent from the record.
        if (open) {
            info.setServiceName(label());
            put(info, "id", id);
            put(info, "name", name);
            put(info, "x", x);
            put(info, "y", y);
        } else {
            // Closed mode publishes only the NearKey token, under the service name "lorvitia" when
            // the token is empty.
            String slot = NearKey.token(id, NearKey.slot());
            info.setServiceName(slot.isEmpty() ? "lorvitia" : slot);
            put(info, "t", slot);
        }
        // rotating is never cleared, so this schedules a single rotate chain for the object's
        // lifetime.
        if (!rotating) {
            rotating = true;
            main.postDelayed(rotate, NearKey.untilNext());
        }
        holdMulticast();
        NsdManager.RegistrationListener listener = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo i) { main.post(() -> advertising = true); }
            @Override public void onRegistrationFailed(NsdServiceInfo i, int error) {
                main.post(() -> {
                    advertising = false;
                    reg = null;
                });
            }
            // Registers again while wanted; this is what turns the stopAdvert calls in rotate,
            // setOpen and wake into a fresh record.
            @Override public void onServiceUnregistered(NsdServiceInfo i) {
                main.post(() -> {
                    advertising = false;
                    reg = null;
                    if (wanted) startAdvert();
                });
            }
            @Override public void onUnregistrationFailed(NsdServiceInfo i, int error) {
                main.post(() -> {
                    advertising = false;
                    reg = null;
                });
            }
        };
        reg = listener;
        try {
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception failed) {
            reg = null;
            advertising = false;
        }
    }

    /**
     * reg is normally cleared by the unregister callback, not here, so startAdvert cannot register
     * a second record before that callback lands.
     */
    private void stopAdvert() {
        advertising = false;
        NsdManager manager = nsd;
        NsdManager.RegistrationListener listener = reg;
        if (manager == null || listener == null) {
            reg = null;
            return;
        }
        try {
            manager.unregisterService(listener);
        } catch (Exception ignored) {
            reg = null;
        }
    }

    private void startDiscovery() {
        if (!browsing || disc != null) return;
        NsdManager manager = manager();
        if (manager == null) return;
        holdMulticast();
        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String type, int error) { main.post(() -> disc = null); }
            @Override public void onStopDiscoveryFailed(String type, int error) { main.post(() -> disc = null); }
            @Override public void onDiscoveryStarted(String type) {}
            // Restarts discovery while browsing, up to three times in a row until openPipe resets
            // the count.
            @Override public void onDiscoveryStopped(String type) {
                main.post(() -> {
                    disc = null;
                    if (browsing && rediscover < 3) {
                        rediscover++;
                        startDiscovery();
                    }
                });
            }
            @Override public void onServiceFound(NsdServiceInfo info) {
                main.post(() -> {
                    if (info == null || !ourType(info.getServiceType())) return;
                    // Skips our own open-mode advert, matched by its service name.
                    if (label().equals(info.getServiceName())) return;
                    enqueue(info);
                });
            }
            @Override public void onServiceLost(NsdServiceInfo info) {
                main.post(() -> forget(info));
            }
        };
        disc = listener;
        try {
            manager.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception failed) {
            disc = null;
        }
    }

    private void stopDiscovery() {
        NsdManager manager = nsd;
        NsdManager.DiscoveryListener listener = disc;
        // Pending resolves are dropped, but an in-flight one can still land and call emit.
        pending.clear();
        if (manager == null || listener == null) {
            disc = null;
            return;
        }
        try {
            manager.stopServiceDiscovery(listener);
        } catch (Exception ignored) {
            disc = null;
        }
    }

    /**
     * Removes every trace of the lost service and tells the Sink only if it had resolved to a peer
     * id.
     */
    private void forget(NsdServiceInfo info) {
        if (info == null || info.getServiceName() == null) return;
        String serviceName = info.getServiceName();
        pending.removeIf(i -> serviceName.equals(i.getServiceName()));
        known.remove(serviceName);
        String removed = names.remove(serviceName);
        if (removed != null && !removed.isEmpty()) {
            synchronized (peersLock) { peers.remove(removed); }
            sink.onLanGone(removed);
        }
    }

    /**
     * Drops a service already waiting, matched by service name, so refreshes do not pile up
     * duplicates.
     */
    private void enqueue(NsdServiceInfo info) {
        if (info == null || info.getServiceName() == null) return;
        for (NsdServiceInfo item : pending) {
            if (info.getServiceName().equals(item.getServiceName())) return;
        }
        pending.add(info);
        pump();
    }

    /**
     * Only one resolve runs at a time; each callback clears resolving and pumps the next item. A
     * throwing resolveService is retried through a posted pump.
     */
    private void pump() {
        if (resolving || pending.isEmpty()) return;
        NsdManager manager = manager();
        if (manager == null) return;
        resolving = true;
        NsdServiceInfo target = pending.remove(0);
        try {
            manager.resolveService(target, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int error) {
                    main.post(() -> {
                        resolving = false;
                        pump();
                    });
                }
                @Override public void onServiceResolved(NsdServiceInfo info) {
                    main.post(() -> {
                        resolving = false;
                        emit(info);
                        pump();
                    });
                }
            });
        } catch (Exception busy) {
            resolving = false;
            main.post(this::pump);
        }
    }

    private void emit(NsdServiceInfo info) {
        if (info == null) return;
        // Open-mode records carry the id directly; otherwise the "t" token goes through
        // NearKey.who, and an empty result or our own id is ignored.
        String peer = NearRadio.cleanId(attr(info, "id"));
        boolean closed = peer.isEmpty();
        if (closed) peer = NearKey.who(attr(info, "t"));
        if (peer.isEmpty() || peer.equals(id)) return;
        // Keyed by service name so forget can find it; the peer id is used only when the name is
        // null.
        String serviceKey = info.getServiceName() == null ? peer : info.getServiceName();
        names.put(serviceKey, peer);
        known.put(serviceKey, info);
        String nm = closed ? "" : NearRadio.clip(attr(info, "name"), 24);
        String px = closed ? "" : NearRadio.cleanKey(attr(info, "x"));
        String py = closed ? "" : NearRadio.cleanKey(attr(info, "y"));
        String address = hostOf(info);
        int advertisedPort = info.getPort();
        if (!address.isEmpty() && advertisedPort > 0) {
            synchronized (peersLock) {
                // A discovered address never overwrites the pinned route; emit still reports the
                // peer to the Sink.
                if (!peer.equals(pinnedId)) peers.put(peer, new Peer(address, advertisedPort, null));
            }
        }
        sink.onLan(peer, nm, px, py, address, advertisedPort);
    }

    /**
     * Every REFRESH_MS (8000 ms) all known services are resolved again, so address and port
     * changes reach the Sink. Each call takes a new generation, so only the latest chain keeps
     * running.
     */
    private void scheduleRefresh() {
        final int generation = ++refreshGen;
        main.postDelayed(() -> {
            if (generation != refreshGen || !browsing) return;
            for (NsdServiceInfo info : new ArrayList<>(known.values())) enqueue(info);
            scheduleRefresh();
        }, REFRESH_MS);
    }

    private NsdManager manager() {
        if (nsd == null && appContext != null) {
            nsd = (NsdManager) appContext.getSystemService(Context.NSD_SERVICE);
        }
        return nsd;
    }

    /**
     * Keeps the multicast lock while advertising or browsing is wanted and releases it when both
     * are off.
     */
    private void refreshLock() {
        if (!(wanted || browsing)) {
            dropMulticast();
        } else {
            holdMulticast();
        }
    }

    /**
     * A lock that is already held is kept; otherwise a fresh non-reference-counted lock is created
     * and acquired.
     */
    private void holdMulticast() {
        if (appContext == null) return;
        try {
            if (multicastLock != null && multicastLock.isHeld()) return;
            WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("onde");
                // Not reference counted, so a single release drops it no matter how often
                // holdMulticast ran.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception failed) {
            multicastLock = null;
        }
    }

    private void dropMulticast() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception ignored) {
        }
        multicastLock = null;
    }

    /**
     * Empty values are left out, and a value that setAttribute rejects with
     * IllegalArgumentException is skipped instead of failing registration.
     */
    private static void put(NsdServiceInfo info, String key, String value) {
        if (value == null || value.isEmpty()) return;
        try {
            info.setAttribute(key, value);
        } catch (IllegalArgumentException ignored) {
        }
    }

    private static boolean ourType(String type) {
        return type != null && type.contains("_onde._tcp");
    }

    private static String attr(NsdServiceInfo info, String key) {
        if (info.getAttributes() == null) return "";
        byte[] value = info.getAttributes().get(key);
        if (value == null || value.length == 0) return "";
        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * On API 34 and later it prefers the first IPv4 address, then the first other usable address,
     * and only then falls back to getHost; it returns an empty string when nothing is usable.
     */
    private static String hostOf(NsdServiceInfo info) {
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                String fallback = "";
                List<InetAddress> addresses = info.getHostAddresses();
                if (addresses != null) {
                    for (InetAddress address : addresses) {
                        if (address == null) continue;
                        String value = address.getHostAddress();
                        if (value == null || value.isEmpty()) continue;
                        if (address instanceof Inet4Address) return value;
                        if (fallback.isEmpty()) fallback = value;
                    }
                }
                if (!fallback.isEmpty()) return fallback;
            } catch (Exception ignored) {
            }
        }
        InetAddress address = info.getHost();
        return address == null ? "" : (address.getHostAddress() == null ? "" : address.getHostAddress());
    }

    /**
     * A direct route; a null net means the socket is not bound to a particular network.
     */
    private static final class Peer {
        final String host;
        final int port;
        final Network net;

        Peer(String host, int port, Network net) {
            this.host = host;
            this.port = port;
            this.net = net;
        }
    }

    /**
     * ACK_MS stays below IO_MS so a sender's read timeout outlasts the receiver's wait for an ack.
     */
    private static final int IO_MS = 8000, CONNECT_MS = 2000, ACK_MS = 6000;
    private static final int REFRESH_MS = 8000;
    private static final long CONN_MS = 20000;
}
