/*
 * Covers ear playback and the video calls for picking, preparing and dropping files. Playback runs
 * on ShadowMediaPlayer with a fixed media length. Picking goes through activity-for-result intents
 * that the test answers, with a test gallery provider. Preparation uses the shadowed extractor,
 * muxer and metadata retriever, and Muxer copies chosen metadata onto each output path. settle and
 * launched wait for the plugin's asynchronous answers, and the last test checks that vidPrepare
 * and vidDrop leave files outside the vid folder alone.
 */
package app.lorvitia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

  /** La galerie d'une autre appli : seul le type du contenu compte ici. */
  public static class Gallery extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Reports image/png for every URI, which makes a pick from this provider report kind image;
     * the other methods return empty values.
     */
    @Override public String getType(Uri uri) { return "image/png"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Le fichier réécrit garde largeur, hauteur et durée de ses pistes, comme un vrai MP4. */
  @Implements(MediaMuxer.class)
  public static class Muxer extends ShadowMediaMuxer {
    /**
     * Metadata keyed by MediaMetadataRetriever key. It is static so the test can fill it before
     * the plugin creates its muxer, and the test clears it first.
     */
    static final Map<Integer, String> meta = new HashMap<>();

    @Implementation
    @Override
    protected void __constructor__(String path, int format) throws IOException {
      super.__constructor__(path, format);
      // Registers every entry under the new output path, so metadata read from the rewritten file
      // returns these values.
      meta.forEach((k, v) -> ShadowMediaMetadataRetriever.addMetadata(path, k, v));
    }
  }

  /** Avance l'horloge (les fils de media3 attendent des messages différés) jusqu'à la réponse. */
  private static JSONObject settle(Page page, String id) {
    // At most 200 rounds of 100 ms of virtual clock plus a 5 ms real pause, about 20 s of virtual
    // time, after which result is read.
    for (int i = 0; i < 200 && page.answer(id, 0) == null; i++) {
      page.idleFor(100);
      Page.pause(5);
    }
    return page.result(id);
  }

  /** L'intent lancé par le plugin (qui tourne sur le fil de Capacitor), attendu au plus 3 s. */
  private static Intent launched(Page page, ShadowActivity sa) {
    ShadowActivity.IntentForResult[] x = new ShadowActivity.IntentForResult[1];
    // The assignment inside the condition keeps the intent found by the poll that succeeds; the
    // array makes it writable from the lambda.
    page.until(() -> (x[0] = sa.getNextStartedActivityForResult()) != null);
    return x[0].intent;
  }

  @Test
  public void earPlayPlaysToTheEnd() throws Exception {
    // Chaque source en mémoire dure 500 ms.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    Page page = Page.start();
    String end = page.listen("earEnd");
    String data = Base64.encodeToString(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Base64.NO_WRAP);
    String play = page.call("earPlay", Page.json("id", 7, "data", data, "from", 0, "ear", false));
    assertFalse(page.result(play).getBoolean("headset"));
    // 1000 ms passes the 500 ms end, giving one earEnd with id 7 and finished true.
    page.idleFor(1000);
    List<JSONObject> ends = page.events(end);
    assertEquals(1, ends.size());
    assertEquals(7, ends.get(0).getInt("id"));
    assertTrue(ends.get(0).getBoolean("finished"));

    // Arrêté par la page : la position revient, pas d'earEnd.
    String again = page.call("earPlay", Page.json("id", 8, "data", data, "ear", false));
    page.result(again);
    page.idleFor(100);
    // Stopped after 100 ms, pos is in seconds, so 0.1 within 0.05. A stopped clip sends no earEnd,
    // so the count stays at one.
    assertEquals(0.1, page.result(page.call("earStop", null)).getDouble("pos"), 0.05);
    page.idleFor(1000);
    assertEquals(1, page.events(end).size());

    // A call with no data is rejected with audio.
    assertEquals("audio", page.rejection(page.call("earPlay", Page.json("id", 9))));
  }

  @Test
  public void vidPickStartsThePickerAndCopiesThePick() throws Exception {
    Page page = Page.start();
    MainActivity act = page.app();
    ShadowActivity sa = shadowOf(act);
    // The folder where every pick and every prepared output must land.
    File vid = VideoKit.dir(act);
    // La demande de permissions du démarrage n'est pas notre affaire.
    while (sa.getNextStartedActivityForResult() != null) {}

    // Galerie : une image choisie chez une autre appli est recopiée dans cache/vid.
    String pick = page.call("vidPick", null);
    Intent it = launched(page, sa);
    assertEquals(Intent.ACTION_GET_CONTENT, it.getAction());
    assertEquals("video/*", it.getType());
    // The authority matches the Gallery provider registered below.
    Uri pic = Uri.parse("content://galerie.test/images/1");
    Robolectric.setupContentProvider(Gallery.class, "galerie.test");
    // Seven bytes, so size must be 7 and the copy must match them exactly.
    byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    shadowOf(act.getContentResolver()).registerInputStream(pic, new ByteArrayInputStream(png));
    sa.receiveResult(it, Activity.RESULT_OK, new Intent().setData(pic));
    JSONObject r = page.result(pick);
    assertEquals("image", r.getString("kind"));
    File copy = new File(r.getString("path"));
    assertEquals(vid, copy.getParentFile());
    assertEquals(png.length, r.getLong("size"));
    assertArrayEquals(png, Files.readAllBytes(copy.toPath()));

    // Caméra vidéo : la sortie est une URI du FileProvider de l'appli ; annulée, kind vide.
    String cap = page.call("vidPick", Page.json("capture", true));
    it = launched(page, sa);
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, it.getAction());
    Uri out = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("content", out.getScheme());
    assertEquals("app.lorvitia.fileprovider", out.getAuthority());
    // Cancelling resolves with an empty kind, not with a rejection.
    sa.receiveResult(it, Activity.RESULT_CANCELED, null);
    assertEquals("", page.result(cap).getString("kind"));

    // Photo : l'appareil écrit dans l'URI donnée, la page reçoit ce fichier.
    String photo = page.call("vidPick", Page.json("photo", true));
    it = launched(page, sa);
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, it.getAction());
    out = it.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("app.lorvitia.fileprovider", out.getAuthority());
    // cache-path « vid » : content://app.lorvitia.fileprovider/vid/<nom> est cacheDir/vid/<nom>.
    assertEquals("vid", out.getPathSegments().get(0));
    // Acts as the camera by writing the file behind the URI before returning RESULT_OK with no
    // data.
    Files.write(new File(vid, out.getLastPathSegment()).toPath(), png);
    sa.receiveResult(it, Activity.RESULT_OK, null);
    r = page.result(photo);
    assertEquals("image", r.getString("kind"));
    assertEquals(new File(vid, out.getLastPathSegment()).getPath(), r.getString("path"));
    assertEquals(png.length, r.getLong("size"));
  }

  @Test
  @Config(shadows = Muxer.class)
  public void vidPrepareRewritesTheClip() throws Exception {
    Page page = Page.start();
    File vid = VideoKit.dir(page.app());
    // Canonical path, so that comparisons with the folder use resolved paths.
    File src = new File(vid, "clip.src").getCanonicalFile();
    // Source bytes that begin with an ftyp box header; the track data comes from the extractor
    // shadow registered for this path.
    Files.write(src.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
    byte[] samples = new byte[1000];
    // One 1280x720 AVC track with 1000 bytes of samples.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.getPath()),
        MediaFormat.createVideoFormat("video/avc", 1280, 720), samples);
    // Les mesures rendues sont celles du fichier réécrit.
    Muxer.meta.clear();
    Muxer.meta.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
    Muxer.meta.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
    Muxer.meta.put(MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");

    String prep = page.call("vidPrepare", Page.json("path", src.getPath()));
    JSONObject r = settle(page, prep);
    File out = new File(r.getString("path"));
    assertEquals(vid.getCanonicalFile(), out.getParentFile().getCanonicalFile());
    // The output size equals the sample bytes, and width, height and duration come from
    // Muxer.meta; 12000 ms reads back as 12.0 s.
    assertEquals(samples.length, r.getLong("size"));
    assertEquals(1280, r.getInt("width"));
    assertEquals(720, r.getInt("height"));
    assertEquals(12.0, r.getDouble("duration"), 0.001);
    // The source file is deleted once preparation succeeds.
    assertFalse(src.exists());
  }

  @Test
  public void vidPrepareAndVidDropKeepToTheFolder() throws Exception {
    Page page = Page.start();
    MainActivity act = page.app();
    File vid = VideoKit.dir(act);
    File a = new File(vid, "a.src").getCanonicalFile();
    File b = new File(vid, "b.src").getCanonicalFile();
    File outside = new File(act.getCacheDir(), "x.mp4").getCanonicalFile();
    // Three 3-byte files: two inside the folder and one beside it in cacheDir.
    for (File f : new File[] {a, b, outside}) Files.write(f.toPath(), new byte[] {1, 2, 3});

    // Plus de cinq minutes : refusé sans réduction.
    ShadowMediaMetadataRetriever.addMetadata(a.getPath(),
        MediaMetadataRetriever.METADATA_KEY_DURATION, "400000");
    assertEquals("longue", page.rejection(page.call("vidPrepare", Page.json("path", a.getPath()))));
    assertTrue(a.exists());

    // Hors du dossier, même par « .. » : refusé, rien n'est effacé.
    String sneaky = new File(vid, "../x.mp4").getPath();
    assertEquals("fichier", page.rejection(page.call("vidPrepare", Page.json("path", sneaky))));
    page.result(page.call("vidDrop", Page.json("path", sneaky)));
    assertTrue(outside.exists());

    // Dropping one path removes only that file.
    page.result(page.call("vidDrop", Page.json("path", a.getPath())));
    assertFalse(a.exists());
    assertTrue(b.exists());
    // With no path, vidDrop empties the folder and touches nothing outside it.
    page.result(page.call("vidDrop", null));
    assertEquals(0, vid.listFiles().length);
    assertTrue(outside.exists());
  }
}
