package app.lorvitia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

/**
 * Wifi for Lorvitia's device-to-device link.
 *
 * TWO roles:
 *
 *  • HOST — {@code startLocalOnlyHotspot}: a software AP. Its credentials are
 *    read from the reservation, and this device's own address on it is taken
 *    from a network callback watching for a fresh wifi address, else picked
 *    from the interface list. The address and its {@link Network} are handed
 *    over with the result; {@link #outbound()} returns that network.
 *
 *  • JOIN — a {@link WifiNetworkSpecifier} request (Android 10+). We keep the
 *    {@link Network} that answers and its gateway.
 *
 * When the held link falls, the {@link #setDown} runnable is posted.
 */
final class LinkWifi {

    /** Host result. {@code security} is the SoftAp security type; {@code why}
     *  is a short cause code when {@code ok} is false. */
    interface HostDone { void done(boolean ok, String ssid, String pass,
                                   String ip, int security, String why); }
    /** Join result. {@code ip} is this device's address on the joined network;
     *  {@code why} a short cause code when not ok. */
    interface JoinDone  { void done(boolean ok, String ip, String why); }

    /** A bound IPv4 plus the interface that owns it. */
    private static final class IfaceAddr {
        final String ip;
        final String iface;
        IfaceAddr(String ip, String iface) {
            this.ip = ip;
            this.iface = iface == null ? "" : iface;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private WifiManager.LocalOnlyHotspotReservation reservation;
    private int session; // generation; a stale callback must not touch the new one
    // Host side — the watcher for our AP's network and the network we found.
    private ConnectivityManager.NetworkCallback hostCb;
    private Network hostNet;
    // The address handed over with the host result.
    private String hostIp = "";
    // A fresh wifi address seen by the host watcher, with its network.
    private String callbackIp = "";
    private Network watchedNet;
    // The pending host openAttempt() — settled EXACTLY ONCE by whichever path
    // finishes first.
    private HostDone pending;
    // Posted to the main thread when our link fell — the host's AP died or a
    // joined network was lost.
    private Runnable down;
    void setDown(Runnable r) { down = r; }
    private void lost() { Runnable r = down; if (r != null) main.post(r); }

    // JOIN side — the requested network and its last-seen gateway.
    private ConnectivityManager.NetworkCallback joinCb;
    private Network joinNet;
    private String joinGw = "";
    private boolean joining;
    /** The joined Network, else the host hotspot's Network (may be null). */
    Network outbound() { return joinNet != null ? joinNet : hostNet; }
    /** The gateway last seen on the joined network ("" if none). */
    String joinedGateway() { return joinGw == null ? "" : joinGw; }

    /** Release whatever radio we hold (host LHA or join request). Safe to call
     *  unconditionally. */
    void stop(Context ctx) {
        Runnable tearDown = () -> {
            // Callbacks compare the session number they captured against this one. Bumping it
            // turns every timer and system callback still in flight into a no-op.
            session++; // orphan any in-flight callbacks
            HostDone p = pending; pending = null;
            // pending is cleared before done() is called, so a caller that reacts by calling
            // stop() again cannot see the same callback twice.
            if (p != null) p.done(false, "", "", "", 0, "stop"); // never leave a caller hanging
            hostIp = ""; callbackIp = ""; watchedNet = null;
            joining = false; joinGw = "";
            dropHostWatch(ctx);
            quietClose();
            hostNet = null;
            dropJoin(ctx);
        };
        // All state is only touched on the main looper. A call from another thread is posted
        // there, and so runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) tearDown.run();
        else main.post(tearDown);
    }

    /** Close our LHA reservation, ignoring errors. */
    private void quietClose() {
        WifiManager.LocalOnlyHotspotReservation r = reservation;
        reservation = null;
        if (r != null) try { r.close(); } catch (Exception ignored) {}
    }

    /**
     * Open a local-only hotspot (API 26+) for other devices to join.
     * {@code done.ok} ⇒ credentials and our address ({@code ip}) are known.
     */
    void open(Context ctx, HostDone done) {
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            done.done(false, "", "", "", 0, "old"); return;
        }
        main.post(() -> openAttempt(ctx.getApplicationContext(), done, 0));
    }

    /**
     * JOIN a host AP as a client (Android 10+) — request the named network via
     * {@link WifiNetworkSpecifier} and report on {@link JoinDone}.
     */
    void join(Context ctx, String ssid, String pass, int security, JoinDone done) {
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            done.done(false, "", "old"); return;
        }
        String s = cleanSsid(ssid), p = cleanPass(pass);
        // An empty passphrase means an open network. Otherwise at least 8 characters are needed,
        // since the specifier builder only sets a WPA passphrase of 8 or more.
        if (s.isEmpty() || (p.length() > 0 && p.length() < 8)) {
            done.done(false, "", "fail"); return;
        }
        main.post(() -> joinOnMain(ctx.getApplicationContext(), s, p, security, done));
    }

    private void openAttempt(Context ctx, HostDone done, int tries) {
        // Every callback created below captures mine. A later openAttempt or stop() makes them all
        // stale.
        final int mine = ++session; // bind this attempt to one generation
        pending = done;                             // the only door out this session
        hostIp = ""; callbackIp = ""; watchedNet = null;
        dropHostWatch(ctx);                          // one watcher at a time
        quietClose();                                // a retry never stacks reservations
        hostNet = null;
        // This snapshot is taken before the hotspot starts. It is what separates the AP's new
        // address from addresses that were already bound, such as station wifi or cellular.
        final List<IfaceAddr> before = ipv4s(ctx);  // pre-hotspot addresses + ifaces
        // The watcher is registered before startLocalOnlyHotspot, so the AP network's first
        // onAvailable cannot be missed.
        watchHost(ctx, before);                     // watch for the AP's fresh address

        WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            settle(mine, done, false, "", "", "", 0, "fail"); return;
        }
        // Location mode must be on before Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !locationEnabled(ctx)) {
            // The watcher was registered above and has to be dropped on every early exit.
            dropHostWatch(ctx);
            settle(mine, done, false, "", "", "", 0, "lieu"); return;
        }
        // If neither onStarted nor onFailed arrives within 20s, give up.
        final boolean[] began = {false}; // did the radio start at all?
        // Runs 20 seconds after the request. It fails the session only when neither callback has
        // arrived, shown by began staying false. If onFailed already settled or scheduled a retry,
        // pending or session has moved on and this does nothing. A retry replaces both session and
        // pending, so an old timer never fires into a newer attempt.
        main.postDelayed(() -> {
            if (mine == session && pending == done && !began[0]) {
                dropHostWatch(ctx); quietClose();
                settle(mine, done, false, "", "", "", 0, "fail");
            }
        }, 20_000L);

        try {
            wm.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override public void onStarted(WifiManager.LocalOnlyHotspotReservation r) {
                    // A reservation from a superseded attempt is closed right away, so there are
                    // never two reservations open at once.
                    if (mine != session || pending != done) { try { r.close(); } catch (Exception ignored) {} return; }
                    began[0] = true;
                    reservation = r;                          // persists until stop()
                    readCreds(ctx, r, mine, done, before, 0);  // creds, then the address
                }
                @Override public void onStopped() {
                    // pending != done means this session has already settled. Only an AP that was
                    // reported up and later stops counts as a lost link. A stop before settling
                    // fails the session at once, so a dead AP is never reported as up.
                    if (mine == session && began[0] && pending == done) {
                        dropHostWatch(ctx); quietClose();
                        settle(mine, done, false, "", "", "", 0, "fail");
                        return;
                    }
                    if (mine == session && began[0] && pending != done) {
                        // The AP stopped after we reported it. Wait briefly; if our
                        // address is still bound, keep quiet, else report the loss.
                        final String held = hostIp;
                        // The 1.2s delay lets a short stop pass. If the reported address is still
                        // bound after it, the link is treated as alive and lost() is not posted.
                        main.postDelayed(() -> {
                            if (mine != session) return; // our own stop/reopen killed it
                            if (held != null && !held.isEmpty() && hasIp(ctx, held)) return;
                            hostNet = null; hostIp = "";
                            lost();
                        }, 1200);
                    }
                }
                @Override public void onFailed(int reason) {
                    if (mine != session) return;
                    // INCOMPATIBLE_MODE / TETHERING_DISALLOWED: retry up to twice.
                    if ((reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE
                            || reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED)
                            && tries < 2) {
                        main.postDelayed(() -> {
                            // Skipped if stop() or a newer open came in during the 1.5s wait.
                            if (mine == session && pending == done)
                                openAttempt(ctx, done, tries + 1);
                        }, 1500L);
                        return;
                    }
                    String why;
                    if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_NO_CHANNEL) why = "channel";
                    else if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED) why = "tether";
                    else if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE) {
                        boolean wifiOff = false;
                        try { wifiOff = !wm.isWifiEnabled(); } catch (Exception ignored) {}
                        why = wifiOff ? "wifi" : "busy";   // Wifi off vs another mode holding the radio
                    } else why = "fail";
                    dropHostWatch(ctx);
                    settle(mine, done, false, "", "", "", 0, why);
                }
            }, main);
        } catch (SecurityException e) {
            dropHostWatch(ctx);
            settle(mine, done, false, "", "", "", 0, deniedWhy(ctx, e));
            return;
        } catch (Exception e) {
            dropHostWatch(ctx);
            settle(mine, done, false, "", "", "", 0, "fail");
            return;
        }
    }

    /** Credentials may not be readable right after onStarted: poll briefly,
     *  THEN fail. */
    private void readCreds(Context ctx, WifiManager.LocalOnlyHotspotReservation r,
                           int mine, HostDone done, List<IfaceAddr> before, int tries) {
        if (mine != session || pending != done || reservation != r) return;
        String[] c = creds(r);
        if (c[0].isEmpty()) {
            // 16 retries at 250ms each is about 4s of polling after onStarted.
            if (tries >= 16) {  // ~4s without an SSID
                dropHostWatch(ctx);
                quietClose();
                settle(mine, done, false, "", "", "", 0, "ssid");
            } else main.postDelayed(() -> readCreds(ctx, r, mine, done, before, tries + 1), 250);
            return;
        }
        // The address search starts only after an SSID is known, so a successful result always
        // carries an SSID.
        waitAddress(ctx, c[0], c[1], securityOf(r), mine, done, before, 0);
    }

    /** The one door out of a host session: reports only for the current
     *  session and pending callback, then clears it. */
    private void settle(int mine, HostDone done, boolean ok, String ssid, String pass,
                        String ip, int security, String why) {
        // A retry or stop() has replaced this round. Reporting now would settle the wrong caller
        // or settle it a second time.
        if (mine != session || pending != done) return; // an older round
        pending = null;
        done.done(ok, ssid, pass, ip, security, why);
    }

    /** Which address is OURS? The watcher's fresh address first, else a choice
     *  among the current addresses against the pre-hotspot set. Polls every
     *  250ms up to 20 times; after 8 polls the choice also accepts weaker
     *  candidates. Settles with whatever was found, possibly "". */
    private void waitAddress(Context ctx, String ssid, String pass, int security,
                             int mine, HostDone done, List<IfaceAddr> before, int tries) {
        // A null reservation means stop() or a failed path already released the AP, so no success
        // may be reported.
        if (mine != session || pending != done || reservation == null) return;
        String ip = freshCallback(before);
        if (ip.isEmpty()) ip = chooseAp(before, ipv4s(ctx),
                tries >= 8);
        // At most 21 polls, about 5s. After that the session settles as ok even when ip is still
        // "".
        if (ip.isEmpty() && tries < 20) {
            main.postDelayed(() -> waitAddress(ctx, ssid, pass, security, mine, done,
                    before, tries + 1), 250L);
            return;
        }
        hostIp = ip != null ? ip : "";
        // The watcher's network if it saw one, else whichever network owns the address.
        if (watchedNet != null) hostNet = watchedNet;
        else if (!hostIp.isEmpty()) hostNet = networkOwning(ctx, hostIp);
        // The watcher's job is done once the address is known.
        dropHostWatch(ctx);
        settle(mine, done, true, ssid, pass, hostIp, security, "");
    }

    /** The watcher's address, unless it was already bound before the hotspot. */
    private String freshCallback(List<IfaceAddr> before) {
        String address = callbackIp == null ? "" : callbackIp;
        if (address.isEmpty()) return "";
        // An address that was already bound before the hotspot started belongs to another network,
        // such as station wifi, and cannot be this AP.
        if (before != null) {
            for (IfaceAddr a : before)
                if (address.equals(a.ip)) return ""; // not this session's own address
        }
        return address;
    }

    /** Body of {@link #join} — runs on our main Handler. */
    private void joinOnMain(Context ctx, String s, String p, int security, JoinDone done) {
        dropJoin(ctx);                      // one request at a time
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) { done.done(false, "", "fail"); return; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !locationEnabled(ctx)) {
            done.done(false, "", "lieu"); return;
        }
        if (ctx.checkSelfPermission(android.Manifest.permission.CHANGE_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            done.done(false, "", "net"); return;
        }

        WifiNetworkSpecifier.Builder b = new WifiNetworkSpecifier.Builder().setSsid(s);
        if (p.length() >= 8) {
            // 3 is taken as the WPA3 SoftAp type. Every other non-open type falls back to WPA2.
            if (security == 3) b.setWpa3Passphrase(p);
            else b.setWpa2Passphrase(p);
        }
        NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(b.build())
                .build();

        // The flag is shared by the callbacks and finishJoin, so only the first of success or
        // unavailable reports.
        final boolean[] handled = {false};      // exactly one door out
        joining = true;
        joinCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) {
                // joining is false after dropJoin or stop(), which makes late callbacks from an
                // old request into no-ops.
                if (handled[0] || !joining) return;
                joinNet = n;
                finishJoin(ctx, n, done, handled, 0);
            }
            @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp) {
                // Keep the gateway fresh as DHCP completes.
                if (handled[0] || !joining || n == null) return;
                joinNet = n;
                String gw = gatewayOf(lp);
                if (!gw.isEmpty()) joinGw = gw;
            }
            @Override public void onUnavailable() {
                if (handled[0]) return;
                handled[0] = true; joining = false; joinNet = null;
                done.done(false, "", "refuse");   // not found or refused
            }
            @Override public void onLost(Network n) {
                // Only the network we hold counts. This still fires after handled, which is how a
                // dropped link is reported after success; lost before it, the join fails.
                if (joinNet != null && joinNet.equals(n)) {
                    joinNet = null;
                    if (handled[0]) lost();
                    else { handled[0] = true; joining = false; done.done(false, "", "fail"); }
                }
            }
        };
        try {
            // The request times out after 60s, which then arrives as onUnavailable.
            cm.requestNetwork(req, joinCb, main, 60000);
        } catch (SecurityException e) {
            handled[0] = true; joining = false; joinCb = null;
            done.done(false, "", deniedWhy(ctx, e));
        } catch (Exception e) {
            handled[0] = true; joining = false; joinCb = null;
            done.done(false, "", "fail");
        }
    }

    /** onAvailable, then a short bounded wait for the gateway. */
    private void finishJoin(Context ctx, Network n, JoinDone done, boolean[] handled, int tries) {
        if (handled[0] || !joining || n == null) return;
        String gw = gatewayOf(ctx, n);
        String ip = ipv4(ctx, n);                // this device's own address on the network
        // Up to 8 retries at 250ms, about 2s, waiting for DHCP. After that success is reported
        // even when the gateway is "".
        if (gw.isEmpty() && tries < 8) {
            main.postDelayed(() -> finishJoin(ctx, n, done, handled, tries + 1),
                    250L);   // bounded wait
            return;
        }
        // The state is checked again, because stop(), onUnavailable or onLost may have run during
        // the wait.
        if (handled[0] || !joining) return;
        handled[0] = true;
        joinNet = n;
        joinGw = gw;
        done.done(true, ip, "");
    }

    /** Location on/off; treated as on when it cannot be read. */
    private static boolean locationEnabled(Context ctx) {
        try {
            android.location.LocationManager lm = (android.location.LocationManager)
                    ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return true;
            // API 28 is the first with isLocationEnabled. Older releases count location as on if
            // either the GPS or the network provider is on.
            if (Build.VERSION.SDK_INT >= 28) return lm.isLocationEnabled();
            return lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                    || lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) { return true; }
    }

    /** Maps a SecurityException to a cause code from its message; on Android 13+
     *  an unrecognised message is passed along, sanitised and shortened. */
    private static String deniedWhy(Context ctx, SecurityException e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        String lower = m.toLowerCase(java.util.Locale.US);
        if (lower.contains("location mode") || lower.contains("location is disabled")
                || lower.contains("location service")) return "lieu";
        if (lower.contains("change_network_state") || lower.contains("write_settings"))
            return "net";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (lower.contains("nearby") || lower.contains("fine_location")
                    || lower.contains("fine location")) return "denied";
            // Only letters, digits, spaces and the characters . _ : - are kept, and the result is
            // cut to 72 characters so it stays a short code.
            String detail = m.replaceAll("[^\\p{L}\\p{N} ._:-]", " ").replaceAll(" +", " ").trim();
            if (detail.length() > 72) detail = detail.substring(0, 72).trim();
            return detail.isEmpty() ? "stuck" : "stuck:" + detail;
        }
        // Below 13 the cause is inferred from location state: "lieu" when location mode is off,
        // "loc" otherwise.
        return locationEnabled(ctx) ? "loc" : "lieu";
    }

    private void dropJoin(Context ctx) {
        joining = false; joinNet = null; joinGw = "";
        ConnectivityManager.NetworkCallback cb = joinCb;
        joinCb = null;
        if (cb != null && ctx != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
        }
    }

    /**
     * Watch wifi networks for our host AP's address. The snapshot
     * {@code before} tells a fresh hotspot address from a pre-existing one.
     */
    private void watchHost(Context ctx, List<IfaceAddr> before) {
        dropHostWatch(ctx);
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        final HashSet<String> old = new HashSet<>();
        if (before != null) for (IfaceAddr a : before) old.add(a.ip);
        NetworkRequest wifiReq = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        hostCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { noteHostNet(ctx, n, old); }
            @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp) {
                noteHostNet(ctx, n, old);
            }
        };
        try {
            cm.registerNetworkCallback(wifiReq, hostCb, main);
        } catch (RuntimeException ignored) {
            hostCb = null;
        }
    }

    /** Records the first fresh, non-cellular IPv4 on {@code n} that looks like
     *  an AP address, together with the network. */
    private void noteHostNet(Context ctx, Network n, HashSet<String> old) {
        if (n == null) return;
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) return;
        String iface = lp.getInterfaceName() == null ? "" : lp.getInterfaceName();
        if (cellName(iface)) return;
        for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            // Loopback and link-local (169.254/16) addresses are skipped, since a peer cannot use
            // them to reach us.
            if (!(a instanceof Inet4Address) || a.isLoopbackAddress() || a.isLinkLocalAddress()) continue;
            String ip = a.getHostAddress();
            if (ip == null || ip.isEmpty()) continue;
            if (old != null && old.contains(ip)) continue;           // pre-existing address
            // The first fresh address found wins the loop. A later callback may still overwrite it
            // before waitAddress reads it.
            if (isPrivate(ip) || apName(iface) || apNet(ip)) {
                callbackIp = ip;
                watchedNet = n;
                return;
            }
        }
    }

    private void dropHostWatch(Context ctx) {
        ConnectivityManager.NetworkCallback cb = hostCb;
        hostCb = null;
        if (cb != null && ctx != null) {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) try { cm.unregisterNetworkCallback(cb); } catch (Exception ignored) {}
        }
    }

    // -- address helpers -----------------------------------------------------

    /** IPv4 gateway for {@code n}: the DHCP server, else the routes. */
    private static String gatewayOf(Context ctx, Network n) {
        if (ctx == null || n == null) return "";
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return "";
        return gatewayOf(cm.getLinkProperties(n));
    }

    private static String gatewayOf(LinkProperties lp) {
        if (lp == null) return "";
        String fallback = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Inet4Address srv = lp.getDhcpServerAddress();
                if (srv != null && !srv.isAnyLocalAddress() && !srv.isLoopbackAddress()) {
                    String ip = srv.getHostAddress();
                    if (ip != null && !ip.isEmpty() && !"0.0.0.0".equals(ip)) return ip;
                }
            } catch (Exception ignored) {}
        }
        for (RouteInfo r : lp.getRoutes()) {
            if (r == null || !r.hasGateway()) continue;
            InetAddress g = r.getGateway();
            if (!(g instanceof Inet4Address)
                    || g.isAnyLocalAddress() || g.isLoopbackAddress()) continue;
            String ip = g.getHostAddress();
            if (ip == null || ip.isEmpty() || "0.0.0.0".equals(ip)) continue;
            // A default route's gateway wins over any other route. Otherwise the first IPv4
            // gateway found is used.
            if (r.isDefaultRoute()) return ip;
            if (fallback.isEmpty()) fallback = ip;
        }
        return fallback;
    }

    /** Network that currently owns {@code ip}, or null. */
    private static Network networkOwning(Context ctx, String ip) {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || ip == null || ip.isEmpty()) return null;
        Network[] all = cm.getAllNetworks();
        if (all == null) return null;
        for (Network net : all) {
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) continue;
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress a = la.getAddress();
                if (a != null && ip.equals(a.getHostAddress())) return net;
            }
        }
        return null;
    }

    /** The bound IPv4 on {@code n}; falls back to the first other bound address. */
    private static String ipv4(Context ctx, Network n) {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || n == null) return "";
        LinkProperties lp = cm.getLinkProperties(n);
        if (lp == null) return "";
        String fallback = "";
        for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            if (a == null || a.isLoopbackAddress()) continue;
            String ip = a.getHostAddress();
            if (ip == null || ip.isEmpty()) continue;
            // An IPv6 scope suffix is removed. For example "fe80::1%wlan0" becomes "fe80::1".
            int pct = ip.indexOf('%'); if (pct > 0) ip = ip.substring(0, pct);
            // IPv4 is preferred. The first non-loopback other address is returned only when no
            // IPv4 exists.
            if (a instanceof Inet4Address) return ip;
            if (fallback.isEmpty()) fallback = ip;
        }
        return fallback;
    }

    /** Adds a usable IPv4 with its interface; a duplicate replaces an earlier
     *  entry only when the new interface is an AP name and the old one is not. */
    private static void addAddr(List<IfaceAddr> out, HashSet<String> seen,
                                String iface, InetAddress a) {
        if (a == null || !(a instanceof Inet4Address)
                || a.isLoopbackAddress() || a.isLinkLocalAddress()) return;
        String ip = a.getHostAddress();
        if (ip != null && !ip.isEmpty()) {
            int pct = ip.indexOf('%'); if (pct > 0) ip = ip.substring(0, pct);
            if (ip.isEmpty()) return;
            // The same IP often appears both from NetworkInterface and from LinkProperties. The
            // list keeps one entry per IP, and an AP-named label is preferred so that chooseAp can
            // recognise it.
            if (!seen.add(ip)) {
                if (apName(iface)) {
                    for (int i = 0; i < out.size(); i++) {
                        if (ip.equals(out.get(i).ip) && !apName(out.get(i).iface)) {
                            out.set(i, new IfaceAddr(ip, iface));
                            break;
                        }
                    }
                }
                return;
            }
            out.add(new IfaceAddr(ip, iface));
        }
    }

    /** All bound non-loopback IPv4s with an interface label, from
     *  NetworkInterface and from every network's LinkProperties. */
    private static List<IfaceAddr> ipv4s(Context ctx) {
        ArrayList<IfaceAddr> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                 e != null && e.hasMoreElements(); ) {
                NetworkInterface ni = e.nextElement();
                String iface = ni.getName() == null ? "" : ni.getName();
                for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements(); ) {
                    addAddr(out, seen, iface, a.nextElement());
                }
            }
        } catch (Exception ignored) {
        }
        // The addresses of every network ConnectivityManager knows.
        if (ctx != null) try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] all = cm == null ? null : cm.getAllNetworks();
            if (all != null) for (Network n : all) {
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                String iface = lp.getInterfaceName() == null ? "" : lp.getInterfaceName();
                for (LinkAddress la : lp.getLinkAddresses()) {
                    addAddr(out, seen, iface, la.getAddress());
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static boolean hasIp(Context ctx, String ip) {
        if (ip == null || ip.isEmpty()) return false;
        for (IfaceAddr a : ipv4s(ctx)) if (ip.equals(a.ip)) return true;
        return false;
    }

    /**
     * Picks our host address from {@code now}, given the pre-hotspot
     * {@code before}:
     * a new address on an AP-named interface wins at once; else a new address
     * in a usual hotspot subnet. Only when {@code late}: a new private address
     * on a non-cellular interface, else an old address on an AP-named
     * interface. Otherwise "".
     */
    private static String chooseAp(List<IfaceAddr> before, List<IfaceAddr> now, boolean late) {
        HashSet<String> old = new HashSet<>();
        if (before != null) for (IfaceAddr a : before) old.add(a.ip);
        if (now == null) return "";

        String apNetFresh = "";
        String preFallback = "";
        String preOldAp = "";
        for (IfaceAddr a : now) {
            boolean isOld = old.contains(a.ip);
            // A new address on an AP-named interface is taken at once, without waiting for the
            // other candidates.
            if (!isOld && apName(a.iface)) return a.ip;                    // new address on an AP iface
            if (!isOld && apNet(a.ip) && apNetFresh.isEmpty()) apNetFresh = a.ip; // usual hotspot subnet
            if (!isOld && isPrivate(a.ip)
                    && !cellName(a.iface) && preFallback.isEmpty()) preFallback = a.ip; // non-cellular private
            if (isOld && apName(a.iface) && preOldAp.isEmpty()) preOldAp = a.ip;
        }
        if (!apNetFresh.isEmpty()) return apNetFresh;
        // Before the late phase, weaker candidates are not trusted, so the caller polls again.
        if (!late) return "";                          // keep waiting
        if (!preFallback.isEmpty()) return preFallback;
        return preOldAp;                                // pre-existing AP iface
    }

    /** Cellular interface names. */
    private static boolean cellName(String iface) {
        String n = iface == null ? "" : iface.toLowerCase(java.util.Locale.US);
        return n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("pdp")
                || n.startsWith("wwan") || n.contains("rmnet");
    }

    /** RFC1918: 10/8, 172.16/12, 192.168/16. */
    private static boolean isPrivate(String ip) {
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true;
        if (ip.startsWith("172.")) {
            int d = ip.indexOf('.', 4);
            if (d < 0) return false;
            try {
                int second = Integer.parseInt(ip.substring(4, d));
                return second >= 16 && second <= 31;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** Interface names used for an AP interface. */
    private static boolean apName(String iface) {
        if (iface == null) return false;
        String n = iface.toLowerCase(java.util.Locale.US);
        return "ap0".equals(n) || "ap1".equals(n) || "softap0".equals(n)
                || "softap1".equals(n) || "swlan0".equals(n)
                || "swlan1".equals(n) || "swlan2".equals(n)
                || "swlan3".equals(n) || "sap0".equals(n)
                || "wlan1".equals(n) || "wlan2".equals(n)
                || "wlan3".equals(n)
                || "wifiap0".equals(n) || "wifiap1".equals(n)
                || n.startsWith("ap_br") || n.startsWith("softap");
    }

    /** Subnets commonly used by Android hotspots. */
    private static boolean apNet(String ip) {
        return ip.startsWith("192.168.42.") || ip.startsWith("192.168.43.")
                || ip.startsWith("192.168.44.") || ip.startsWith("192.168.45.")
                || ip.startsWith("192.168.46.") || ip.startsWith("192.168.47.")
                || ip.startsWith("192.168.48.") || ip.startsWith("192.168.49.")
                || ip.startsWith("192.168.50.") || ip.startsWith("192.168.51.")
                || ip.startsWith("192.168.137.");
    }

    private static String[] creds(WifiManager.LocalOnlyHotspotReservation r) {
        String s = "", p = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                android.net.wifi.SoftApConfiguration c = r.getSoftApConfiguration();
                if (c != null) {
                    // getSsid() is tried first. The WifiSsid bytes are used only when it yields
                    // nothing.
                    s = firstSsid(c.getSsid(), wifiSsidText(c));
                    if (c.getPassphrase() != null) p = c.getPassphrase();
                }
            } catch (Exception ignored) {
            }
        }
        // On older releases, or when SoftApConfiguration gives no SSID, the deprecated
        // WifiConfiguration, whose strings are quoted, is used instead.
        if (s.isEmpty()) {
            try {
                WifiConfiguration cc = r.getWifiConfiguration();
                if (cc != null) {
                    s = cleanSsid(unquote(cc.SSID));
                    try {
                        p = unquote(cc.preSharedKey);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return new String[]{cleanSsid(s), cleanPass(p)};
    }

    private static String wifiSsidText(android.net.wifi.SoftApConfiguration c) {
        if (Build.VERSION.SDK_INT >= 33 && c != null && c.getWifiSsid() != null) {
            android.net.wifi.WifiSsid wifiSsid = c.getWifiSsid();
            String text = wifiSsid.getBytes() == null || wifiSsid.getBytes().length <= 0
                    ? "" : cleanSsid(new String(wifiSsid.getBytes(), java.nio.charset.StandardCharsets.UTF_8));
            return text.isEmpty() ? cleanSsid(wifiSsid.toString()) : text;
        }
        return "";
    }

    private static String firstSsid(String... names) {
        if (names == null) return "";
        for (String raw : names) {
            String ssid = cleanSsid(raw);
            if (!ssid.isEmpty()) return ssid;
        }
        return "";
    }

    /** The AP's SoftAp security type (1 when unknown or out of range). An open
     *  type with a passphrase is reported as 1; open stays 0 only without one. */
    private static int securityOf(WifiManager.LocalOnlyHotspotReservation r) {
        int sec = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                android.net.wifi.SoftApConfiguration c = r.getSoftApConfiguration();
                if (c != null) {
                    int t = c.getSecurityType();
                    // Values outside 0..6 are treated as unknown and reported as 1.
                    sec = (t < 0 || t > 6) ? 1 : t;
                    String key = c.getPassphrase();
                    // The type is reported as open only when there is also no passphrase. An open
                    // type with a key is reported as 1, so a joiner will still use the key.
                    if ((key == null || key.isEmpty()) && t == 0) sec = 0;
                    else if (sec == 0 && key != null && !key.isEmpty()) sec = 1;
                }
            } catch (Exception ignored) {
            }
        }
        return sec;
    }

    private static String cleanSsid(String v) {
        String s = unquote(stripNul(v).trim());
        if (s.equalsIgnoreCase("<unknown ssid>") || s.equalsIgnoreCase("unknown ssid")) return "";
        // An SSID is at most 32 bytes. Here that is checked as 32 chars, and anything longer is
        // dropped as invalid.
        return s.length() <= 32 ? s : "";
    }

    private static String cleanPass(String v) { return stripNul(v).trim(); }

    private static String stripNul(String v) {
        if (v == null || v.isEmpty()) return "";
        // Leading NUL characters are skipped, and the string is cut at the first NUL after them.
        // For example "\0ab\0c" becomes "ab".
        int a = 0; while (a < v.length() && v.charAt(a) == 0) a++;
        int b = v.indexOf(0, a); if (b >= 0) return v.substring(a, b);
        return v.substring(a);
    }

    private static String unquote(String v) {
        if (v == null) return "";
        v = v.trim();
        if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
            return v.substring(1, v.length() - 1);
        return v;
    }
}
