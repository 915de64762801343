/*
 * Copies picked videos into randomly named files in a private cache folder, reads their size and
 * duration, and prepares them for sending. prepare exports the video through a Media3 Transformer
 * to H.264/AAC, scaling it down if needed, into an intermediate file. It then remuxes that file
 * into a final one with strip. Any failure falls back to keepOriginal, which remuxes the untouched
 * source if it is at most 100 MiB. Results and polled progress reach the Progress and Done
 * callbacks on the main looper, except the too-long rejection, which is reported on the caller's
 * thread.
 */
package app.lorvitia;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/** Fichiers vidéo privés : réduction, détection, copie. */
final class VideoKit {

    /**
     * Random source for the hex file names built by fresh.
     */
    private static final SecureRandom RNG = new SecureRandom();
    /** Limite dure, en secondes. */
    static final long MAX_SECONDS = 5 * 60;

    private VideoKit() {}

    /**
     * Creates the folder on first use; the result of mkdirs is not checked.
     */
    static File dir(Context c) {
        File d = new File(c.getCacheDir(), "vid");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Eight random bytes give 16 hex characters, and ext is appended as given, so a ".mp4" suffix
     * yields a name such as sixteen hex digits followed by ".mp4".
     */
    static File fresh(Context c, String ext) {
        byte[] r = new byte[8]; RNG.nextBytes(r);
        StringBuilder s = new StringBuilder();
        // For %02x, a negative byte is formatted as its unsigned value, so each byte is exactly
        // two characters.
        for (byte b : r) s.append(String.format("%02x", b));
        return new File(dir(c), s + ext);
    }

    /**
     * Deletes only the folder's direct entries, and deletion failures are ignored.
     */
    static void clear(Context c) {
        File[] fs = dir(c).listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }

    /** Le fichier, confiné au dossier, sinon null. */
    static File own(Context c, String path) {
        // Canonicalisation resolves ".." and links before the check, so only a regular file
        // sitting directly in the folder is returned; nested paths, outside paths, empty input or
        // any exception give null.
        try {
            if (path == null || path.isEmpty()) return null;
            File f = new File(path).getCanonicalFile();
            if (dir(c).getCanonicalFile().equals(f.getParentFile()) && f.isFile()) return f;
        } catch (Exception ignored) {}
        return null;
    }

    /** Recopie la vidéo choisie dans un fichier privé. */
    static File copy(Context c, Uri src, String name) throws Exception {
        // The caller's name becomes the suffix after the random hex, so it should carry the
        // extension.
        File out = fresh(c, name);
        byte[] buf = new byte[65536];
        try (InputStream in = c.getContentResolver().openInputStream(src);
             OutputStream os = new FileOutputStream(out)) {
            // A null stream from the resolver is turned into an exception; both streams are still
            // closed by the try block.
            if (in == null) throw new Exception("lecture");
            // Copies in 64 KiB chunks until read reports end of stream.
            for (int n; (n = in.read(buf)) > 0; os.write(buf, 0, n));
        }
        return out;
    }

    /** {largeur, hauteur, durée en s}, ou {0,0,0}. Largeur et hauteur échangées si la
     *  rotation vaut 90 ou 270. */
    static double[] probe(File f) {
        // Missing or unparsable metadata becomes 0, and the duration is converted from
        // milliseconds, so "65432" gives 65.432 s. With rotation 90, a 1920x1080 file reports
        // {1080, 1920, seconds}. If opening the file fails, the result is {0,0,0}.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(f.getAbsolutePath());
            int w = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rot = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            double sec = parse(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
            if (rot == 90 || rot == 270) { int t = w; w = h; h = t; }
            return new double[]{w, h, sec};
        } catch (Exception e) {
            return new double[]{0, 0, 0};
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    private static int parse(String s) {
        // Null, blank or non-integer text all map to 0.
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    /** En cas d'échec, la vidéo originale part quand même si elle tient ; sinon rien. */
    static void prepare(Context c, File src, boolean high, Progress prog, Done done) {
        // Only exceptions thrown while setting up the export land here; asynchronous export errors
        // arrive through onError. Both paths fall back with the reason "reduction".
        try { prepareOrThrow(c, src, high, prog, done); }
        catch (Throwable t) {
            Log.w("Lorvitia", "préparation vidéo", t);
            keepOriginal(c, src, done, "reduction");
        }
    }

    /**
     * Sources above 100 MiB (104,857,600 bytes) fail at once. Otherwise a background thread
     * remuxes into a fresh file and posts ok with the probed size, or deletes that file and posts
     * fail.
     */
    static void keepOriginal(Context c, File src, Done done, String reason) {
        Log.i("Lorvitia", "repli sur l’originale " + src.length());
        Handler main = new Handler(Looper.getMainLooper());
        if (src.length() > 100L * 1024 * 1024) { main.post(() -> done.fail(reason)); return; }
        new Thread(() -> {
            File out = fresh(c, ".mp4");
            try {
                strip(src, out);
                double[] d = probe(out);
                main.post(() -> done.ok(out, (int) d[0], (int) d[1], d[2]));
            } catch (Throwable e) {
                Log.w("Lorvitia", "réécriture vidéo", e);
                out.delete();
                main.post(() -> done.fail(reason));
            }
        }).start();
    }

    /** Réencode en H.264/AAC, réduit au palier choisi (1080 ou 720) si le petit côté le dépasse. */
    private static void prepareOrThrow(Context c, File src, boolean high, Progress prog, Done done) {
        Handler main = new Handler(Looper.getMainLooper());
        double[] d = probe(src);
        int w = (int) d[0], h = (int) d[1];
        Log.i("Lorvitia", "préparation " + w + "x" + h + " " + d[2] + " s hq=" + high);
        // A failed probe reports 0 s and so passes this check. Rejection calls fail directly
        // rather than posting it.
        if (d[2] > MAX_SECONDS + 1) { done.fail("longue"); return; }

        // Example: a 1080x1920 portrait video in standard mode has a short side of 1080, which
        // exceeds 720, so the height becomes round(720*1920/1080/2)*2 = 1280. A 1920x1080
        // landscape video gets height 720. Unknown sizes or short sides within the target get no
        // effect.
        final int target = high ? 1080 : 720;
        int shortSide = Math.min(w, h);
        ImmutableList<Effect> effects = (w > 0 && h > 0 && shortSide > target)
                ? ImmutableList.of(
                        Presentation.createForHeight(
                                // Hauteur arrondie au nombre pair
                                h > w ? ((int) Math.round((double) target * h / w / 2)) * 2 : target))
                : ImmutableList.of();

        // Intermediate export target; it is deleted after remuxing or on error.
        File mid = fresh(c, ".mp4");
        // Requested video bitrate: 5 Mbit/s for high quality, 2 Mbit/s otherwise.
        int vbr = high ? 5_000_000 : 2_000_000;
        EditedMediaItem item =
                new EditedMediaItem.Builder(
                                MediaItem.fromUri(Uri.fromFile(src)))
                        .setEffects(new Effects(
                                ImmutableList.of(), effects))
                        .build();

        // One-element arrays let the listener and the poller reach objects assigned later. lastLog
        // holds the last logged state and progress decile, and starts at impossible values so the
        // first tick logs.
        final Transformer[] tr = new Transformer[1];
        final Runnable[] tick = new Runnable[1];
        final int[] lastLog = {-99, -1};

        Transformer t = new Transformer.Builder(c)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(c)
                        .setRequestedVideoEncoderSettings(
                                new VideoEncoderSettings.Builder()
                                        .setBitrate(vbr).build())
                        .build())
                .addListener(new Transformer.Listener() {
                    @Override public void onCompleted(Composition comp,
                                                      ExportResult r) {
                        // Stops polling before handing off, so no progress arrives after
                        // completion.
                        main.removeCallbacks(tick[0]);
                        Log.i("Lorvitia", "réduction finie");
                        // The remux runs off the listener's thread; on success the intermediate
                        // file is removed.
                        new Thread(() -> {
                            File out = fresh(c, ".mp4");
                            try {
                                strip(mid, out);
                                mid.delete();
                                double[] ds = probe(out);
                                main.post(() -> done.ok(out, (int) ds[0], (int) ds[1], ds[2]));
                            } catch (Exception e) {
                                mid.delete(); out.delete();
                                main.post(() -> done.fail("ecriture"));
                            }
                        }).start();
                    }
                    @Override public void onError(Composition comp,
                                                  ExportResult r,
                                                  ExportException e) {
                        // The intermediate file is discarded, and the original is offered instead
                        // if it fits.
                        main.removeCallbacks(tick[0]);
                        Log.w("Lorvitia", "réduction vidéo : " + e.getErrorCodeName(), e);
                        mid.delete();
                        keepOriginal(c, src, done, "reduction");
                    }
                }).build();
        // Stored so the poller can query progress.
        tr[0] = t;

        // Progress 37 falls in decile 3 and is logged again only at 40 or on a state change. Any
        // state other than available or not started reports -1. The runnable reposts itself until
        // a listener removes it.
        tick[0] = new Runnable() {
            // Toutes les 300 ms, journal aux transitions.
            @Override public void run() {
                ProgressHolder pr =
                        new ProgressHolder();
                int st = tr[0].getProgress(pr);
                if (st != lastLog[0] || (st == Transformer.PROGRESS_STATE_AVAILABLE
                        && pr.progress / 10 != lastLog[1])) {
                    Log.i("Lorvitia", "progression état=" + st + " " + pr.progress + " %");
                    lastLog[0] = st; lastLog[1] = pr.progress / 10;
                }
                if (st == Transformer.PROGRESS_STATE_AVAILABLE)
                    prog.at(pr.progress);
                else if (st != Transformer.PROGRESS_STATE_NOT_STARTED)
                    prog.at(-1);
                main.postDelayed(this, 300);
            }
        };

        // A single sequence with one item. HDR input is tone-mapped to SDR with OpenGL.
        Composition comp =
                new Composition.Builder(
                                new EditedMediaItemSequence.Builder(item).build())
                        .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                        .build();
        // Polling is scheduled only after the export has started, so tick always finds tr[0] set.
        t.start(comp, mid.getAbsolutePath());
        Log.i("Lorvitia", "réduction lancée");
        main.postDelayed(tick[0], 300);
    }

    /** Reconditionne sans toucher aux échantillons. */
    static void strip(File src, File dst) throws Exception {
        // Rewrites src into an MP4 without decoding. Only video and audio tracks are kept; map
        // links each extractor track to its muxer track, with -1 for skipped ones.
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mx = null;
        try {
            ex.setDataSource(src.getAbsolutePath());
            mx = new MediaMuxer(dst.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int n = ex.getTrackCount();
            int[] map = new int[n];
            int rot = 0;
            for (int i = 0; i < n; i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String m = f.getString(MediaFormat.KEY_MIME);
                // Seules les pistes vidéo et audio sont recopiées.
                if (m == null || !(m.startsWith("video/") || m.startsWith("audio/"))) {
                    map[i] = -1; continue;
                }
                if (m.startsWith("video/") && f.containsKey(MediaFormat.KEY_ROTATION))
                    rot = f.getInteger(MediaFormat.KEY_ROTATION);
                ex.selectTrack(i);
                map[i] = mx.addTrack(f);
            }
            mx.setOrientationHint(rot);
            mx.start();
            // Each sample is read whole into this 4 MiB buffer.
            ByteBuffer buf = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int track = ex.getSampleTrackIndex();
                // The loop ends when the extractor has no more samples or a read returns a
                // negative size.
                if (track < 0) break;
                info.offset = 0;
                info.size = ex.readSampleData(buf, 0);
                if (info.size < 0) break;
                info.presentationTimeUs = ex.getSampleTime();
                // Only the sync flag is carried over, as a key-frame flag; other sample flags are
                // dropped.
                info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (map[track] >= 0) mx.writeSampleData(map[track], buf, info);
                ex.advance();
            }
            mx.stop();
        } finally {
            // Release errors from the muxer are swallowed so they do not mask an earlier
            // exception.
            ex.release();
            if (mx != null) try { mx.release(); } catch (Exception ig) {}
        }
    }

    /**
     * Receives a percentage from 0 to 100, or -1 when progress is unknown.
     */
    interface Progress { void at(int p); }
    /**
     * ok gets the file and its probed size truncated to integers. fail gets a short reason code
     * such as "longue", "reduction" or "ecriture".
     */
    interface Done { void ok(File f, int w, int h, double sec); void fail(String why); }
}
