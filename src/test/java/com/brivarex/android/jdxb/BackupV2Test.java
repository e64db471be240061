package com.brivarex.android.jdxb;

import static com.brivarex.android.jdxb.DartSide.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivarex.android.jdxb.lib.Speed;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupV2Test {
    @Rule
    public BackupStandIn device = new BackupStandIn();
    @Rule
    public TemporaryFolder phone = new TemporaryFolder();

    /** The app with the backup plug-in up and the device registered as peer NAS1. */
    private DartSide backupReady() {
        // The line sink drops every printed line, since these tests read replies and state
        // directly.
        DartSide dart = new DartSide(line -> { });
        dart.call("initGlp2p", args("pid", "phone1"));
        // Each setup call answers "0" on success, so a refused setup fails the test here rather
        // than later.
        assertEquals("0", dart.call("imageBackupInitPlugin", args()).value);
        assertEquals("0", dart.call("imageBackupSetHost", args("pid", "NAS1", "host", "http://" + device.host())).value);
        return dart;
    }

    private static String state(DartSide dart) throws Exception {
        // The reply is JSON text, and only its "state" field, such as "done", "paused" or
        // "cancelled", is read.
        return new JSONObject((String) dart.call("imageBackupUploadonProgressStatus", null).value).getString("state");
    }

    private static void waitForState(DartSide dart, String state) throws Exception {
        // Polls up to 300 times with 50 ms of app time between checks, about 15 s, and stops at
        // the first match; the assertion after it reports the last state seen.
        for (int i = 0; i < 300 && !state.equals(state(dart)); i++) {
            dart.runFor(50);
        }
        assertEquals(state, state(dart));
    }

    private void add(DartSide dart, File... files) {
        JSONArray items = new JSONArray();
        for (File file : files) {
            items.put(file.getAbsolutePath());
        }
        assertEquals("0", dart.call("imageBackupScanRecordAdd", args("items", items.toString())).value);
    }

    private File landed(File file) {
        // Gives the path where a file should land: the machine folder, then the file's parent
        // folder name as the album, then the file name, so <root>/Camera/a.jpg lands at
        // PHONE1/Camera/a.jpg.
        return device.server.machineFolder("PHONE1").resolve(file.getParentFile().getName()).resolve(file.getName()).toFile();
    }

    @Test
    public void addedFilesAreUploadedWholeAndListedInTheRecords() throws Exception {
        DartSide dart = backupReady();
        File a = BackupStandIn.photo(phone.getRoot(), "Camera", "a.jpg", 70000, 1_700_000_000_000L);
        File b = BackupStandIn.photo(phone.getRoot(), "Camera", "b.mp4", 20000, 1_700_000_100_000L);
        add(dart, a, b);
        assertEquals(2, new JSONArray((String) dart.call("imageBackupGetPendingFiles", args("type", 10)).value).length());

        assertEquals("0", dart.call("imageBackupStartV2", args("type", 0, "traffic", false)).value);
        waitForState(dart, "done");

        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(landed(a).toPath()));
        // The video is expected under Camera_video rather than Camera, so landed() does not fit
        // it; it must arrive with all 20000 bytes.
        assertEquals(20000, device.server.machineFolder("PHONE1").resolve("Camera_video").resolve("b.mp4").toFile().length());
        String records = (String) dart.call("imageBackupDiscoverBackupRecord", null).value;
        // The records must hold an "a" entry for each album folder used, the photo one and the
        // video one; the records text is the failure message.
        assertTrue(records, records.contains("\"a\":\"Camera\"") && records.contains("\"a\":\"Camera_video\""));
        assertEquals("[]", dart.call("imageBackupGetPendingFiles", args("type", 10)).value);
    }

    @Test
    public void progressSpeedKeepsWhatIsBelowAByteAMillisecond() {
        // 1500 bytes over the 2 s since the window began is 750 bytes a second.
        Speed.initSpeedInfo(System.currentTimeMillis() - 2000);
        long speed = Speed.calculateSpeed(1500);
        // The range reaches a little below 750 because time keeps passing between opening the
        // window and calculating, which can only lower the rate.
        assertTrue(String.valueOf(speed), speed > 700 && speed <= 750);
    }

    @Test
    public void badHostsAreRefused() {
        DartSide dart = backupReady();
        // An empty host gives "-4" and the non-numeric port in "nas:web" gives "-1";
        // imageBackupSetHostTest gives "-2" for port 70000, which is above 65535.
        assertEquals("-4", dart.call("imageBackupSetHost", args("pid", "NAS1", "host", "")).value);
        assertEquals("-1", dart.call("imageBackupSetHost", args("pid", "NAS1", "host", "nas:web")).value);
        assertEquals("-2", dart.call("imageBackupSetHostTest", args("pid", "NAS1", "host", "nas:70000")).value);
    }

    @Test
    public void aPausedRunSendsNothingUntilResumedAndACancelledOneStops() throws Exception {
        DartSide dart = backupReady();
        // One upload at a time and a rate limit of 100000 against 100000-byte files slow the run,
        // so the pause comes before all four files land, as asserted below.
        dart.call("imageBackupSetMaxConcurrent", args("concurrency", 1));
        dart.call("imageBackupSetRateLimit", args("limit", 100000));
        File[] files = new File[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = BackupStandIn.photo(phone.getRoot(), "Camera", i + ".jpg", 100000, 1_700_000_000_000L + i * 1000);
        }
        add(dart, files);

        assertEquals("0", dart.call("imageBackupStartV2", args("type", 0, "traffic", false)).value);
        assertEquals("0", dart.call("imageBackupPauseUpload", null).value);
        waitForState(dart, "paused");
        // Counts the files already present when the pause took hold; after a further 1.5 s of
        // running, the count must not have grown.
        long landed = Arrays.stream(files).filter(file -> landed(file).exists()).count();
        dart.runFor(1500);
        assertEquals(landed, Arrays.stream(files).filter(file -> landed(file).exists()).count());
        assertTrue(landed < files.length);

        assertEquals("0", dart.call("imageBackupResumeUpload", null).value);
        waitForState(dart, "done");
        // After resuming, every file must have all 100000 bytes.
        assertTrue(Arrays.stream(files).allMatch(file -> landed(file).length() == 100000));

        // A second run over two new files is cancelled at once; the test expects "later" not to
        // have landed, and a pause after the cancel answers "-3".
        File late = BackupStandIn.photo(phone.getRoot(), "Camera", "late.jpg", 100000, 1_700_000_009_000L);
        File later = BackupStandIn.photo(phone.getRoot(), "Camera", "later.jpg", 100000, 1_700_000_008_000L);
        add(dart, late, later);
        assertEquals("0", dart.call("imageBackupStartV2", args("type", 0, "traffic", false)).value);
        assertEquals("0", dart.call("imageBackupCancelUpload", null).value);
        waitForState(dart, "cancelled");
        assertFalse(landed(later).exists());
        assertEquals("-3", dart.call("imageBackupPauseUpload", null).value);
    }

    @Test
    public void backupOffStartDateAndWifiOnlyHoldUploadsBack() throws Exception {
        DartSide dart = backupReady();
        File old = BackupStandIn.photo(phone.getRoot(), "Camera", "old.jpg", 1000, 1_600_000_000_000L);
        File recent = BackupStandIn.photo(phone.getRoot(), "Camera", "recent.jpg", 1000, 1_700_000_000_000L);
        add(dart, old, recent);
        // The start date is in seconds while the file times are in milliseconds: 1_650_000_000 s
        // falls between old.jpg at 1_600_000_000 s and recent.jpg at 1_700_000_000 s, so only
        // recent.jpg stays pending.
        dart.call("imageBackupSetStartDate", args("startdate", 1_650_000_000));
        assertEquals(new JSONArray().put(recent.getAbsolutePath()).toString(),
                dart.call("imageBackupGetPendingFiles", args("type", 10)).value);

        dart.call("imageBackupSetEnableBackup", args("enable", 0));
        assertEquals("-1", dart.call("imageBackupStartV2", args("type", 0, "traffic", false)).value);

        dart.call("imageBackupSetEnableBackup", args("enable", 1));
        dart.call("imageBackupSetEnableWifiOnly", args("enable", 1));
        // With Wi-Fi-only on, network type 1 holds the run in "paused", and switching to type 2
        // lets it finish with only the file past the start date uploaded.
        dart.call("imageBackupOnNetworkChanged", args("networkType", 1));
        assertEquals("0", dart.call("imageBackupStartV2", args("type", 0, "traffic", false)).value);
        waitForState(dart, "paused");
        dart.call("imageBackupOnNetworkChanged", args("networkType", 2));
        waitForState(dart, "done");
        assertTrue(landed(recent).exists());
        assertFalse(landed(old).exists());
    }
}
