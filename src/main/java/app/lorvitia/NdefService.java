package app.lorvitia;

import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * Emulates an NFC Forum type 4 tag (host card emulation) whose NDEF file
 * holds a single text record: our contact code.
 *
 * Files: E103 is the capability container, E104 the NDEF file. Only SELECT
 * and READ BINARY are supported; nothing can be written.
 *
 * Nothing is answered unless {@link #present} is set.
 */
public class NdefService extends HostApduService {

    /** Capability container: 15 bytes, mapping version 2.0, MLe 255, MLc 255, NDEF file control TLV. */
    private static final byte[] CC = {
        0x00, 0x0F, 0x20, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF,   // CCLEN 000F, version 2.0, MLe 00FF, MLc 00FF
        0x04, 0x06, (byte) 0xE1, 0x04, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF // TLV 04 : id E104, max 255, read 00, write FF (= write refused)
    };

    private static final byte[] AID = {
        (byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01
    };

    private static final byte[] OK        = { (byte) 0x90, 0x00 };
    private static final byte[] NOT_FOUND = { (byte) 0x6A, (byte) 0x82 };
    private static final byte[] BAD       = { (byte) 0x6A, (byte) 0x86 };

    private static final int NONE = 0;
    private static final int FILE_CC = 1;
    private static final int FILE_NDEF = 2;

    /** Whether the tag answers at all. False by default. */
    static volatile boolean present = false;

    private int selected = NONE;
    private String cached = "";
    private byte[] ndef = new byte[0];

    @Override
    public byte[] processCommandApdu(byte[] c, Bundle extras) {
        // Even the application SELECT fails while not present, so a reader sees no tag at all.
        if (!present) return NOT_FOUND;
        // A command needs at least CLA, INS, P1 and P2 before c[1] to c[3] can be read.
        if (c == null || c.length < 4) return BAD;
        switch (c[1]) {
            case (byte) 0xA4: return select(c);
            case (byte) 0xB0: return read(c);
            default:          return new byte[]{ (byte) 0x6D, 0x00 }; // INS not supported
        }
    }

    @Override
    public void onDeactivated(int reason) {
        // Each new field session has to select the application and a file again.
        selected = NONE;
    }

    private byte[] select(byte[] c) {
        if (c[2] == 0x04) {                 // SELECT by DF name
            if (!containsAid(c)) return NOT_FOUND;
            // Selecting the application clears any file selection. CC or NDEF must be selected
            // next.
            selected = NONE;
            return OK;
        }
        // Lc in c[4] must cover the two-byte file id at c[5] and c[6]. P2 is not checked.
        if (c.length < 7 || (c[4] & 0xFF) < 2) return NOT_FOUND;
        int fid = ((c[5] & 0xFF) << 8) | (c[6] & 0xFF);
        if (fid == 0xE103) { selected = FILE_CC;   return OK; }
        if (fid == 0xE104) {
            // No code to share: report the NDEF file as missing.
            if (ndefBytes().length < 3) return NOT_FOUND;
            selected = FILE_NDEF;        return OK;
        }
        return NOT_FOUND;
    }

    private byte[] read(byte[] c) {
        byte[] f = selected == FILE_CC ? CC : selected == FILE_NDEF ? ndefBytes() : null;
        if (f == null || f.length == 0) return NOT_FOUND;
        // Offset comes from P1 and P2. Le is read only when a fifth byte is present, and a missing
        // Le also means 256.
        int off = ((c[2] & 0xFF) << 8) | (c[3] & 0xFF);
        int le = c.length >= 5 ? (c[4] & 0xFF) : 0;
        if (le == 0) le = 256;              // le = 00 means 256 with short form
        // 6B00 is returned when the offset is at or past the end of the file.
        if (off >= f.length) return new byte[]{ (byte) 0x6B, 0x00 };
        // For example, a 40-byte file read at offset 30 with Le 255 gives n = 10: ten data bytes
        // plus 9000.
        int n = Math.min(le, f.length - off);
        byte[] r = new byte[n + 2];
        System.arraycopy(f, off, r, 0, n);
        r[n] = (byte) 0x90;
        r[n + 1] = 0x00;
        return r;
    }

    /** NDEF file: two bytes of length (NLEN, big-endian) then the message. */
    private byte[] ndefBytes() {
        String code = code();
        // Rebuilt only when the stored code changes, so repeated READ BINARY commands reuse the
        // same array.
        if (!code.equals(cached)) {
            cached = code;
            ndef = code.isEmpty() ? new byte[0] : build(code);
        }
        return ndef;
    }

    /** Our contact code, read from the shared preferences. */
    private String code() {
        SharedPreferences sp = getSharedPreferences(OndePhonePlugin.PREFS, MODE_PRIVATE);
        String c = sp.getString(OndePhonePlugin.KEY_CODE, "");
        if (c == null) return "";
        c = c.trim();
        // Only a Lorvitia code of reasonable length goes out.
        if (c.isEmpty() || c.length() > 120) return "";
        if (!(c.regionMatches(true, 0, "lorvitia:", 0, 9) ||
              c.regionMatches(true, 0, "onde:", 0, 5))) return "";
        return c;
    }

    static byte[] build(String code) {
        NdefMessage m = new NdefMessage(new NdefRecord[]{
            NdefRecord.createTextRecord("fr", code)
        });
        byte[] msg = m.toByteArray();
        byte[] file = new byte[msg.length + 2];
        // NLEN is big-endian. For example, a 300-byte message gives 01 2C.
        file[0] = (byte) ((msg.length >> 8) & 0xFF);
        file[1] = (byte) (msg.length & 0xFF);
        System.arraycopy(msg, 0, file, 2, msg.length);
        return file;
    }

    /** Is our AID present in a SELECT command by DF name? */
    private static boolean containsAid(byte[] c) {
        if (c.length < 5) return false;
        int lc = c[4] & 0xFF;
        if (c.length < 5 + lc) return false;
        // Matches the AID at any position inside the Lc data bytes, not only at the start.
        for (int i = 0; i + AID.length <= lc; i++) {
            int j = 0;
            while (j < AID.length && c[5 + i + j] == AID[j]) j++;
            if (j == AID.length) return true;
        }
        return false;
    }
}
