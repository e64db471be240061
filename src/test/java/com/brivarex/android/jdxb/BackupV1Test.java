/*
 * Runs the app's photo and video backup against a BackupServer on loopback. Each test lists albums
 * through the bridge, starts a backup, waits for the completion event and checks which files
 * reached the server's folder for this phone. Every test builds a new DartSide with its own server
 * and folder, so nothing carries over from one test to the next.
 */
package com.brivarex.android.jdxb;

import static com.brivarex.android.jdxb.DartSide.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.brivarex.android.jdxb.lib.PhotoInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupV1Test {
    /**
     * The rule's server lives for one test method and is stopped afterwards.
     */
    @Rule
    public BackupStandIn device = new BackupStandIn();

    /** Each album's name and how many of its files the device lacks. */
    private static Map<String, Integer> notBackedUp(DartSide dart) throws Exception {
        // Reads the reply's "albums" array and maps each album's name to its notBackupCount.
        JSONArray albums = new JSONObject((String) dart.call("imageBackupAlbums", args("pid", "NAS1", "cacheOnly", false)).value)
                .getJSONArray("albums");
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < albums.length(); i++) {
            counts.put(albums.getJSONObject(i).getString("name"), albums.getJSONObject(i).getInt("notBackupCount"));
        }
        return counts;
    }

    /** The app started, its backup device set to the stand-in. */
    private DartSide startWithDevice() {
        DartSide dart = new DartSide(line -> { });
        // The phone is started as pid phone1; the tests later find its uploads under the machine
        // folder PHONE1.
        dart.call("initGlp2p", args("pid", "phone1"));
        // Points pid NAS1 at the server's loopback address, and the album listings below ask about
        // that same pid.
        dart.call("imageBackupSetHost", args("pid", "NAS1", "host", device.host()));
        return dart;
    }

    private static void waitForCompletion(DartSide dart) {
        // Polls up to 200 rounds, running the app for 20 in each, and stops early at the first
        // completion event. The test then asserts on that event.
        for (int i = 0; i < 200 && dart.lines("event bridge_event_complete").isEmpty(); i++) {
            dart.runFor(20);
        }
    }

    @Test
    public void albumStatsAndAnUploadWithItsEvents() throws Exception {
        DartSide dart = startWithDevice();
        File root = Environment.getExternalStorageDirectory();
        BackupStandIn.photo(new File(root, "DCIM"), "Camera", "a.jpg", 5000, 1_700_000_000_000L);
        BackupStandIn.photo(new File(root, "Pictures"), "Screenshots", "s.png", 3000, 1_700_000_100_000L);
        // A .txt file inside an album folder, which the counts below leave out.
        BackupStandIn.photo(new File(root, "Pictures"), "Screenshots", "notes.txt", 10, 1_700_000_100_000L);

        // Without the photo permission, the listing is refused and the permission requested.
        assertEquals("initImageBackup", dart.call("imageBackupAlbums", args("pid", "NAS1", "cacheOnly", false)).errorCode);
        dart.answerPermissions(true);
        // The app ignores requests for 5 s after one; let that pass, as the other tests start with none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Camera", 1);
        expected.put("Screenshots", 1);
        // There is one file each: notes.txt is not counted, so Screenshots shows 1.
        assertEquals(expected, notBackedUp(dart));
        assertEquals("3", dart.call("imageBackupGetVer", null).value);

        // Only Camera is selected, with type 2.
        assertEquals("", dart.call("imageBackupStart", args("albums", Arrays.asList("Camera"), "type", 2)).value);
        waitForCompletion(dart);
        // The first completion event carries onBackupCompleted, and progress events were sent
        // along the way.
        assertTrue(dart.lines("event bridge_event_complete").get(0).contains("onBackupCompleted"));
        assertFalse(dart.lines("event bridge_event_progress").isEmpty());
        // The file arrives whole, 5000 bytes, under its album name inside the PHONE1 folder.
        assertEquals(5000, device.server.machineFolder("PHONE1").resolve("Camera/a.jpg").toFile().length());
        // Screenshots was not selected, so nothing from it reached the server.
        assertFalse(device.server.machineFolder("PHONE1").resolve("Screenshots").toFile().exists());
        expected.put("Camera", 0);
        // After the upload, the device holds Camera's file, so its count drops to 0.
        assertEquals(expected, notBackedUp(dart));
        assertEquals("", dart.call("imageBackupStop", null).value);
    }

    @Test
    public void videoAlbumsComeWithAThumbnailAndAreBackedUp() throws Exception {
        DartSide dart = startWithDevice();
        File root = Environment.getExternalStorageDirectory();
        BackupStandIn.photo(new File(root, "DCIM"), "Clips", "run.mp4", 700, 1_700_000_000_000L);
        // An empty Pictures folder is present, yet the first album listed is still Clips.
        new File(root, "Pictures").mkdirs(); // as a phone has it
        // Both media permissions are granted up front, so this test needs no permission answer,
        // unlike the first one.
        shadowOf(dart.app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO);

        JSONObject album = new JSONObject((String) dart.call("videoBackupAlbums", args("pid", "NAS1", "cacheOnly", false)).value)
                .getJSONArray("albums").getJSONObject(0);
        assertEquals("Clips", album.getString("name"));
        byte[] thumbnail = Files.readAllBytes(new File(album.getString("thumbnail")).toPath());
        // FF D8 is the JPEG start marker, so the thumbnail is a JPEG file.
        assertEquals((byte) 0xFF, thumbnail[0]);
        assertEquals((byte) 0xD8, thumbnail[1]);
        // A video the decoder cannot read gets no thumbnail file, not an empty one.
        PhotoInfo unreadable = new PhotoInfo();
        unreadable.setFullPath(new File(root, "DCIM/Clips/gone.mp4").getPath());
        unreadable.setName("gone.mp4");
        unreadable.setMediaType(PhotoInfo.VIDEO_TYPE);
        // getThumbnailPath still returns a path, but no file is created there.
        assertFalse(new File(unreadable.getThumbnailPath()).exists());

        // The album list is empty and the type is 3, yet the video album is still backed up.
        assertEquals("", dart.call("imageBackupStart", args("albums", Arrays.asList(), "type", 3)).value);
        waitForCompletion(dart);
        // Video albums are stored under the album name with _video appended.
        assertEquals(700, device.server.machineFolder("PHONE1").resolve("Clips_video/run.mp4").toFile().length());
    }
}
