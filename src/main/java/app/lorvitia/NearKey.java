package app.lorvitia;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the rotating tokens that let contacts recognize each other nearby.
 *
 * The token = HMAC-SHA256(contact secret, "lorvitia-near|" + slot), URL-safe
 * base64, cut to LAN_LEN characters; BLE carries only its first BLE_LEN
 * characters. The slot is the current time divided by SLOT_MS (15 minutes),
 * so the token changes every slot.
 */
final class NearKey {

    /**
     * 900,000 ms per slot.
     */
    static final long SLOT_MS = 15 * 60 * 1000L;

    /** Length carried over LAN. */
    static final int LAN_LEN = 16;
    /** Length carried over BLE. */
    static final int BLE_LEN = 8;

    private NearKey() {}

    /** The current slot. */
    static long slot() {
        return System.currentTimeMillis() / SLOT_MS;
    }

    /** How many ms until just after the next slot starts. */
    static long untilNext() {
        // Example: 899,800 ms into a slot gives 200 + 500 = 700 ms. The extra 500 ms makes sure
        // slot() already returns the new slot.
        return SLOT_MS - (System.currentTimeMillis() % SLOT_MS) + 500;
    }

    /** 16-character token for a contact secret in a given slot. "" on failure. */
    static String token(String secretB64, long slot) {
        try {
            // who() passes the cleaned contact id here as the secret, so known ids must be
            // URL-safe base64.
            byte[] key = Base64.decode(secretB64, Base64.URL_SAFE | Base64.NO_PADDING);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            byte[] h = mac.doFinal(("lorvitia-near|" + slot).getBytes(StandardCharsets.UTF_8));
            String t = Base64.encodeToString(h, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            // 32 HMAC bytes encode to 43 characters, so the cut to 16 cannot go out of range.
            return t.substring(0, LAN_LEN);
        } catch (Exception e) {
            return "";
        }
    }

    // Token table for the current slot, rebuilt when the slot changes or the
    // known contacts change. Access is synchronized; the set of known
    // contacts is published as volatile.
    private static long tableSlot = Long.MIN_VALUE;
    private static java.util.Map<String, String> table = new java.util.HashMap<>();
    private static volatile Set<String> known = Collections.emptySet();

    static synchronized void setKnown(Set<String> ids) {
        Set<String> n = new HashSet<>();
        for (String id : ids) {
            String c = NearRadio.cleanId(id);
            if (!c.isEmpty()) n.add(c);
        }
        known = n;
        // Long.MIN_VALUE never equals a real slot, so the next who() rebuilds the table.
        tableSlot = Long.MIN_VALUE; // force recomputation
    }

    /**
     * Which contact this near tag belongs to — "" if it matches none.
     * Looks at the current and adjacent slots, for both the full token and
     * its BLE_LEN-character prefix.
     */
    static synchronized String who(String near) {
        if (near == null || near.length() < BLE_LEN) return "";
        long now = slot();
        // Rebuilt at most once per slot unless setKnown intervenes: three tokens per contact, each
        // stored in full and as a prefix.
        if (now != tableSlot) {
            java.util.Map<String, String> m = new java.util.HashMap<>();
            for (String id : known) {
                // Slots now-1 to now+1 accept peers whose clocks differ by up to one slot.
                for (long s = now - 1; s <= now + 1; s++) {
                    String t = token(id, s);
                    if (!t.isEmpty()) {
                        m.put(t, id);
                        // If two contacts' prefixes coincide, the later put wins and the match
                        // goes to that contact.
                        m.put(t.substring(0, BLE_LEN), id);
                    }
                }
            }
            table = m;
            tableSlot = now;
        }
        String id = table.get(near);
        return id == null ? "" : id;
    }
}
