/*
 * Backs up albums to a host over HTTP by cutting each file into fixed-size segments and uploading
 * them from a small pool of threads, and keeps a JSON record of what is already backed up so later
 * runs can skip it. filter() loads that record (from the host, else from a cache file) into a
 * per-remotePid BackupFilter and strips the photos it lists as done. upload() builds a
 * BackupExecutor whose threads pull segments through a BackupTask, FileTask and SegmentTask chain,
 * each pull dispatching one idle segment. After all threads join, the directories of the files
 * finished in list order are merged into the cached filter and written to the cache file, which
 * only happens if filter() has already created the entry for the current remotePid. Segment
 * states, the dispatch cursors and the inherited stop flag are shared by all upload threads.
 */
package com.brivarex.android.jdxb.lib;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileAPI2 extends FileAPI {
    private static final String TAG = "UploadAPI";
    /**
     * Number of upload threads each BackupExecutor starts; every one of them runs the same
     * runnable.
     */
    private static final int UPLOAD_THREAD_MAX = 3;
    /**
     * Retry allowance per thread: with 3, the fourth consecutive failure on a thread sets stop and
     * ends the backup.
     */
    private static final int UPLOAD_RETRY_MAX = 3;

    private static final long SEGMENT_UNIT = 20;
    /**
     * Bytes per segment, 16 × 1024 × 1024. Segment i covers [i × size, (i + 1) × size), cut at the
     * file size.
     */
    private static final long SEGMENT_SIZE = 16777216L;

    /**
     * Sent, with spaces removed, as the F-Machine header; the five-argument constructor replaces
     * this default.
     */
    private String machine = "Android";
    /**
     * Cached record filters keyed by remotePid: filter() creates and fills an entry, upload()
     * merges into it, and setRootDir() drops it so the next filter() fetches again.
     */
    private HashMap<String, BackupFilter> backupRecords = new HashMap<String, BackupFilter>();

    /**
     * Hooks that SegmentTask.execute fires on the uploading thread; onFailure can come from the
     * sender's failure hook with -1 as well as from a non-zero result code.
     */
    public interface SegmentTaskCallback {
        void onSending(SegmentTask task, long segmentForwar);
        void onSuccess(SegmentTask task);
        void onFailure(SegmentTask task, int errorCode);
    }

    /**
     * Shared pull interface for the segment, file and backup levels: pull() hands out the next
     * segment and marks it dispatched, or returns null when nothing is free right now.
     */
    public interface BasicTask {
        boolean isIdle();
        boolean isDone();
        SegmentTask pull();
    }

    /**
     * One byte range of a file and its upload state. States move INIT to DISPATCHED (pull), to
     * UPLOADING (execute), to SUCCESS or FAILURE; a FAILURE segment counts as idle again, so a
     * later pull re-dispatches it.
     */
    public class SegmentTask implements BasicTask {
        public static final int INIT = 0;
        public static final int DISPATCHED = 1;
        public static final int UPLOADING = 2;
        public static final int SUCCESS = 3;
        public static final int FAILURE = 4;

        protected FileTask fileTask;
        protected long segmentId;
        protected long segmentStart;
        protected long segmentEnd;
        protected int state;

        /**
         * Example: for a 40,000,000-byte file, segment 2 starts at 33554432 and its computed end
         * 50331648 is cut to 40000000.
         */
        public SegmentTask(FileTask task, long index) {
            fileTask = task;
            segmentId = index;
            segmentStart = index * SEGMENT_SIZE;
            segmentEnd = (index + 1) * SEGMENT_SIZE;
            state = INIT;

            // Clamping keeps the length segmentEnd - segmentStart inside the file; for an empty
            // file the single segment has length 0.
            if (segmentEnd > task.photo.getSize()){
                segmentEnd = task.photo.getSize();
            }
            Log.d(TAG, "SegmentTask.new, path=" + task.photo.getFullPath()
                    + ", id=" + segmentId
                    + ", start=" + segmentStart
                    + ", end=" + segmentEnd);
        }

        /**
         * Uploads this segment synchronously on the calling thread and returns true only when the
         * host answers with code 0. The outcome is reported both through the state (SUCCESS or
         * FAILURE) and through the callback.
         */
        public boolean execute(final SegmentTaskCallback callback) {
            PhotoInfo photo = fileTask.photo;
            String path = PhotoScanner.getRootPath(photo.getFullPath());
            String dirPath = PhotoScanner.getSubPath(photo.getFullPath());
            String dirName = PhotoScanner.getAlbumName(photo.getFullPath());
            // A fresh header map on each call, so the per-file headers added below never reach
            // other requests.
            final HashMap<String, String> httpHeaders = getHttpHeaders();
            final SegmentTask taskObject = this;

            httpHeaders.put("F-RootPath", path);
            httpHeaders.put("F-OriginalName", photo.getName());
            httpHeaders.put("F-OriginalSize", String.valueOf(photo.getSize()));
            httpHeaders.put("F-UpdateTime", String.valueOf(photo.getTime()));
            httpHeaders.put("F-Directory", dirPath);
            httpHeaders.put("F-AlbumName", dirName);
            // Media type 1 goes to a directory and album with a _video suffix; has(),
            // SegmentRecord.equals and getRecords add the same suffix, so uploads and records use
            // the same names.
            if (photo.getMediaType() == 1) {
                httpHeaders.put("F-Directory", dirPath + "_video");
                httpHeaders.put("F-AlbumName", dirName + "_video");
            }

            String urlV2 = host + "/api/v2/upload";
            String urlV3 = host + "/api/v3/upload";
            // apiVersion 3 selects the v3 endpoint; any other value falls back to v2.
            String url = (FileAPI2.this.apiVersion == 3) ? urlV3 : urlV2;
            long startTime = System.currentTimeMillis();

            setUploading();
            // Only this segment's range is sent, starting at segmentStart with length segmentEnd -
            // segmentStart. Progress goes to onSending and a send failure to onFailure with code
            // -1.
            String response = HttpAPI.upload(url, httpHeaders, photo.getFullPath(), segmentStart, (segmentEnd - segmentStart), new IProgress() {
                @Override
                public boolean sendFail() {
                    callback.onFailure(taskObject, -1);
                    return true;
                }

                @Override
                public void sent(PhotoInfo photo, long sentSize, long sentTotal) {
                    callback.onSending(taskObject, sentSize);
                }

                @Override
                public void sent(long sentSize, long sentTotal) {
                    callback.onSending(taskObject, sentSize);
                }
            });
            Log.d(TAG, "url: " + url + ", file: " + photo.getFullPath() + ", response: " + response);

            // -100 marks a reply with no usable code: either the empty "{}" response or text that
            // does not parse.
            int code = -100;
            if (!response.equals("{}")) {
                try {
                    JSONTokener tokener = new JSONTokener(response);
                    // optInt returns 0 when "code" is missing, so a JSON object without that key
                    // is treated as success.
                    code = ((JSONObject) tokener.nextValue()).optInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    code = -100;
                }
            }
            long escapsedTime = System.currentTimeMillis();
            Log.d(TAG, "upload.err: " + code + " --> escaped:" + (escapsedTime - startTime));
            // The state is set before the callback runs; SUCCESS is what later lets FileTask.pull
            // move its cursor past this segment.
            if (code == 0){
                setSuccess();
                callback.onSuccess(taskObject);
            }else{
                setFailure();
                callback.onFailure(taskObject, code);
            }
            return code == 0;
        }

        public boolean isInit() {
            return (this.state == INIT);
        }

        @Override
        public boolean isDone() {
            return (this.state == SUCCESS);
        }

        public boolean isFail() {
            return (this.state == FAILURE);
        }

        @Override
        public boolean isIdle() {
            // FAILURE counts as idle, so a failed segment is handed out again to whichever thread
            // pulls next.
            return (this.state == INIT || this.state == FAILURE);
        }

        public boolean isUploading() {
            // DISPATCHED counts here too: the segment has been pulled but execute has not yet
            // marked it UPLOADING.
            return (this.state == UPLOADING || this.state == DISPATCHED);
        }

        @Override
        public SegmentTask pull() {
            if (this.isIdle()) {
                Log.d(TAG, this.fileTask.photo.getName() + ":" + this.segmentId
                        + ", range:" + this.segmentStart + "-" + this.segmentEnd);
                setDispatched();
                return this;
            }
            return null;
        }

        public void setDispatched() {
            Log.d(TAG, "task " + this.fileTask.photo.getName() + "." + this.segmentId + " state changed " + this.state + " -> " + DISPATCHED);
            this.state = DISPATCHED;
        }

        public void setFailure() {
            Log.d(TAG, "task " + this.fileTask.photo.getName() + "." + this.segmentId + " state changed " + this.state + " -> " + FAILURE);
            this.state = FAILURE;
        }

        public void setInit() {
            Log.d(TAG, "task " + this.fileTask.photo.getName() + "." + this.segmentId + " state changed " + this.state + " -> " + INIT);
            this.state = INIT;
        }

        public void setSuccess() {
            Log.d(TAG, "task " + this.fileTask.photo.getName() + "." + this.segmentId + " state changed " + this.state + " -> " + SUCCESS);
            this.state = SUCCESS;
        }

        public void setUploading() {
            Log.d(TAG, "task " + this.fileTask.photo.getName() + "." + this.segmentId + " state changed " + this.state + " -> " + UPLOADING);
            this.state = UPLOADING;
        }
    }

    /**
     * All segments of one photo plus a cursor, currentId, at the first segment not yet known to be
     * done. photoId is the photo's position in the BackupTask list and is what the reporter shows
     * as index.
     */
    public class FileTask implements BasicTask {
        protected AlbumInfo album;
        protected PhotoInfo photo;
        protected int photoId;
        protected int currentId;
        protected int segmentCount;
        protected ArrayList<SegmentTask> segmentTasks;

        public FileTask(AlbumInfo albumInfo, PhotoInfo photoInfo, int id) {
            album = albumInfo;
            photo = photoInfo;
            photoId = id;
            currentId = 0;
            // Ceiling division: 40,000,000 bytes gives (39999999 / 16777216) + 1 = 3 segments and
            // 16777216 bytes gives 1. A 0-byte file gives (-1 / 16777216) + 1 = 1, as Java
            // division truncates toward zero.
            segmentCount = (int)( ((photoInfo.getSize() - 1) / SEGMENT_SIZE) + 1 );
            segmentTasks = new ArrayList<SegmentTask>();

            // A stored offset resumes a partial upload: earlier segments are still created but the
            // cursor starts past them, e.g. offset 20,000,000 gives offsetId 1, so segment 0 is
            // never sent.
            int offsetId = (int)(photoInfo.getOffset() / SEGMENT_SIZE);
            for( int i = 0; i < segmentCount; ++i ) {
                segmentTasks.add(i, new SegmentTask(this, i));
            }
            // Set after the loop, so every index in segmentTasks exists even when the upload
            // resumes mid-file.
            currentId = offsetId;
        }

        @Override
        public boolean isDone() {
            // True only once the cursor has passed every segment; the cursor moves in pull, not
            // when the last upload succeeds.
            return (currentId == segmentCount);
        }

        @Override
        public boolean isIdle() {
            return (!isDone());
        }

        @Override
        public SegmentTask pull() {
            boolean hasIdle = false;
            for (int i = currentId; i < segmentCount; ++i) {
                SegmentTask segTask = segmentTasks.get(i);
                if (segTask.pull() != null) {
                    Log.d(TAG, "segment is pulling,   " + photo.getName() + "." + segTask.segmentId + ", " + currentId + "/" + segmentCount);
                    return segTask;
                } else if (segTask.isDone() && false == hasIdle) {
                    Log.d(TAG, "segment is done,      " + photo.getName() + "." + segTask.segmentId + ", " + currentId + "/" + segmentCount);
                    ++currentId;
                } else {
                    Log.d(TAG, "segment is uploading, " + photo.getName() + "." + segTask.segmentId + ", " + currentId + "/" + segmentCount);
                    hasIdle = true;
                }
            }
            return null;
        }
    }

    /**
     * Flattens the chosen albums into one ordered list of FileTasks and dispatches segments across
     * them with the same cursor rule as FileTask. Its methods are synchronized, so this object is
     * the lock that serialises every pull from the upload threads.
     */
    public class BackupTask implements BasicTask {
        protected ArrayList<FileTask> fileTasks;
        protected int fileCount;
        protected int currentId;
        protected long startTime;

        public BackupTask(AlbumSet set, String[] keys) {
            fileTasks = new ArrayList<FileTask>();
            fileCount = 0;
            currentId = 0;
            startTime = System.currentTimeMillis();

            // Keys with no album in the set are skipped; fileCount doubles as the next photoId, so
            // ids run 0, 1, 2 in list order.
            for(String key : keys) {
                AlbumInfo albumInfo = set.get().get(key);
                if (albumInfo != null) {
                    ArrayList<PhotoInfo> photoInfos = albumInfo.get();
                    for(PhotoInfo photoInfo : photoInfos) {
                        fileTasks.add(new FileTask(albumInfo, photoInfo, fileCount++));
                    }
                }
            }
        }

        @Override
        public synchronized boolean isDone() {
            return (currentId == fileCount);
        }

        @Override
        public synchronized boolean isIdle() {
            return (!isDone());
        }

        @Override
        public synchronized SegmentTask pull() {
            SegmentTask segTask = null;
            boolean hasIdle = false;
            for (int i = currentId; i < fileCount; ++i) {
                FileTask fileTask = fileTasks.get(i);
                if ((segTask = fileTask.pull()) != null) {
                    Log.d(TAG, "file is pulling,      " + fileTask.photo.getName() + ", " + currentId + "/" + fileCount);
                    break;
                } else if (fileTask.isDone() && false == hasIdle) {
                    Log.d(TAG, "file is done,         " + fileTask.photo.getName() + ", " + currentId + "/" + fileCount);
                    ++currentId;
                } else {
                    Log.d(TAG, "file is uploading,    " + fileTask.photo.getName() + ", " + currentId + "/" + fileCount);
                    hasIdle = true;
                }
            }
            return segTask;
        }
    }

    /**
     * Adds read-outs of the finished prefix of the file list (the first currentId files), used for
     * progress reports and for building backup records after the run.
     */
    public class BackupTaskRecord extends BackupTask {
        public BackupTaskRecord(AlbumSet set, String[] keys) {
            super(set, keys);
        }

        /**
         * Groups finished files into DirectoryRecords by directory name, starting a new record
         * whenever the name differs from the previous file's. Non-adjacent runs of one name give
         * separate records, which BackupRecord.merge later folds together by name. Each record's
         * range is widened to cover its file times.
         */
        public synchronized LinkedList<DirectoryRecord> getRecords() {
            LinkedList<DirectoryRecord> records = new LinkedList<DirectoryRecord>();
            for (int i = 0; i < currentId; ++i) {
                FileTask fileTask = fileTasks.get(i);
                DirectoryRecord record = null;

                if (false == records.isEmpty()) {
                    record = records.getLast();
                }

                String dirName = fileTask.album.getName();
                if (fileTask.photo.getMediaType() == 1) {
                    dirName += "_video";
                }
                if (record == null || false == record.name.equals(dirName)) {
                    record = new DirectoryRecord(dirName);
                    records.addLast(record);
                }
                record.update(fileTask.photo.getTime());
            }
            return records;
        }

        /**
         * Returns the last segment of the most recently finished file in list order, or null
         * before any file has finished. The reporter gets this, so progress names the last
         * completed file rather than the segment in flight.
         */
        public synchronized SegmentTask getLastDoneTask() {
            int lastId = currentId;
            if (lastId > 0) {
                FileTask fileTask = fileTasks.get(lastId - 1);
                int segmentId = fileTask.segmentCount - 1;
                return fileTask.segmentTasks.get(segmentId);
            }
            return null;
        }
    }

    /**
     * Holds the latest progress figures and sends them as JSON to the IReporter on every update;
     * retry and status keep the 0 set in the constructor.
     */
    public class BackupReporter {
        private IReporter reporter;
        private String currentPath;
        private int currentId;
        private long currentBytes;
        private long currentSpeed;
        private int retry;
        private int status;

        public BackupReporter(IReporter reporter) {
            Speed.initSpeedInfo(System.currentTimeMillis());
            this.currentPath = null;
            this.currentId = 0;
            this.currentBytes = 0;
            this.currentSpeed = 0;
            this.retry = 0;
            this.status = 0;
            this.reporter = reporter;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("file", currentPath);
                json.put("index", currentId);
                json.put("retry", retry);
                json.put("size", currentBytes);
                json.put("status", status);
                json.put("speed", currentSpeed);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
            return json;
        }

        @Override
        public String toString() {
            JSONObject json = toJson();
            return json.toString();
        }

        /**
         * Called from every upload thread through the callbacks; synchronized so the fields and
         * the JSON built from them come from one update. A null task, as before any file finishes,
         * reports index -1 and an empty path.
         */
        public synchronized void update(SegmentTask task, long bytes) {
            if (task != null) {
                FileTask fileTask = task.fileTask;
                this.currentId = fileTask.photoId;
                this.currentPath = fileTask.photo.getFullPath();
            } else {
                this.currentId = -1;
                this.currentPath = "";
            }
            this.currentBytes = bytes;
            this.currentSpeed = Speed.calculateSpeed(bytes);
            reporter.progress(toJson());
        }
    }

    /**
     * Runs a BackupTaskRecord on UPLOAD_THREAD_MAX threads. The constructor builds the task list
     * and threads and clears stop; start() and then join() must follow in that order, as upload()
     * does.
     */
    public class BackupExecutor {
        private BackupTaskRecord backupTask;
        private BackupReporter backupReporter;
        private int backupThreadCount;
        private Thread[] backupThread;

        private Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long id = Thread.currentThread().getId();
                Log.d(TAG, "[线程:" + id + "] 开始");
                // retries are shared across pulls and refilled after each success
                int count = UPLOAD_RETRY_MAX;
                // Each pass checks stop, pulls one segment and executes it on this thread. A null
                // pull ends the thread even while other threads still have segments in progress,
                // so a segment that fails later is retried only by threads still looping.
                do {
                    // stop is shared: once one thread sets it after using up its retries, the
                    // others leave before their next pull.
                    if (stop != 0) {
                        break;
                    }
                    SegmentTask task = backupTask.pull();
                    if (task == null) {
                        Log.d(TAG, "[线程:" + id + "] No more task");
                        // Final report for this thread: the last finished file with 0 bytes.
                        backupReporter.update(backupTask.getLastDoneTask(), 0);
                        break;
                    }

                    Log.d(TAG, "[线程:" + id + "] 任务开始");
                    // Every callback reports the last finished file from getLastDoneTask, with the
                    // bytes sent of the current segment while sending and 0 otherwise.
                    boolean ret = task.execute(new SegmentTaskCallback() {
                        @Override
                        public void onFailure(SegmentTask task, int code) {
                            backupReporter.update(backupTask.getLastDoneTask(), 0);
                        }

                        @Override
                        public void onSending(SegmentTask task, long position) {
                            backupReporter.update(backupTask.getLastDoneTask(), position);
                        }

                        @Override
                        public void onSuccess(SegmentTask task) {
                            backupReporter.update(backupTask.getLastDoneTask(), 0);
                        }
                    });
                    if (ret) {
                        count = UPLOAD_RETRY_MAX;
                        continue;
                    }
                    // The failed segment is now FAILURE and so idle, and the next pull by any
                    // thread retries it. With count 3, failures in a row leave 2, 1, 0, and a
                    // fourth stops the backup.
                    if (count > 0) {
                        Log.w(TAG, "[线程:" + id + "] 任务失败，重试 " + count + "，图片ID：" + task.segmentId);
                        --count;
                    } else {
                        Log.e(TAG, "[线程:" + id + "] 任务失败，备份终止，图片ID：" + task.segmentId);
                        stop = 1;
                        break;
                    }
                } while (true);
                Log.d(TAG, "[线程:" + id + "] 结束");
            }
        };

        /**
         * Threads are created but not started; resetting stop here keeps a stop left by an earlier
         * run from ending this one at once.
         */
        public BackupExecutor(AlbumSet set, String[] keys, IReporter reporter) {
            this.backupTask = new BackupTaskRecord(set, keys);
            this.backupReporter = new BackupReporter(reporter);
            this.backupThreadCount = UPLOAD_THREAD_MAX;
            this.backupThread = new Thread[this.backupThreadCount];

            stop = 0;
            for(int i = 0; i < this.backupThreadCount; ++i) {
                this.backupThread[i] = new Thread(runnable);
            }
        }

        public void start() {
            for(int i = 0; i < this.backupThreadCount; ++i) {
                this.backupThread[i].start();
            }
        }

        public void join() {
            // Waits for each thread in turn; if the waiting thread is interrupted, that upload
            // thread is interrupted and the wait moves on to the next.
            for(int i = 0; i < this.backupThreadCount; ++i) {
                try {
                    this.backupThread[i].join();
                } catch (Exception e) {
                    this.backupThread[i].interrupt();
                    e.printStackTrace();
                }
            }
        }
    }

    // record format:
    // { "c": code, "v": version, "r": root, "d": dir,
    //   "rs": [
    //     { "m": machine, "a": name, "l": lastBackupTime, "b": rangeBegin, "e": rangeEnd,
    //       "ss": [ { "p": filePath, "t": fileTime, "s": fileSize, "o": offset } ]
    //     }
    //   ]
    // }
    public class BackupRecord {
        /**
         * Indexes into repositories; they must match the order of the add calls below.
         */
        public static final int REPOSITORY_DEVICE = 0;
        public static final int REPOSITORY_CACHE = 1;
        public static final int REPOSITORY_SERVER = 2;

        protected int code;
        protected int version;
        protected String root;
        protected String dir;
        protected ArrayList<DirectoryRecord> directoryRecords = new ArrayList<DirectoryRecord>();
        /**
         * Filled per record: the host records endpoint, the cache file, and a server repository
         * whose pull returns null and push returns false.
         */
        protected ArrayList<BackupRecordRepository> repositories = new ArrayList<BackupRecordRepository>() {
            {
                add(new BackupRecordDeviceRepository());
                add(new BackupRecordCacheRepository());
                add(new BackupRecordServerRepository());
            }
        };

        private BackupRecord() {
        }

        /**
         * Parses text into this record and returns false when the text is not valid JSON.
         */
        public boolean fromJson(String data) {
            boolean ret = false;
            try {
                JSONTokener tokener = new JSONTokener(data);
                ret = fromJson(((JSONObject) tokener.nextValue()));
            } catch (JSONException e) {
                ret = false;
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * A photo counts as backed up only when a record exists for its directory (with _video for
         * media type 1) and that record's isDone accepts it; isDone may also set the photo's
         * offset.
         */
        public boolean has(PhotoInfo photo) {
            String dstDir = PhotoScanner.getAlbumName(photo.getFullPath());
            if (photo.getMediaType() == 1) {
                dstDir += "_video";
            }
            DirectoryRecord record = search(dstDir);
            if (record != null && record.isDone(photo)) {
                return true;
            }
            return false;
        }

        public boolean isEmpty() {
            return directoryRecords.isEmpty();
        }

        /**
         * Folds a record into the one of the same name, else appends it; in the fold case the
         * incoming record's segment entries are not copied.
         */
        public void merge(DirectoryRecord record) {
            DirectoryRecord origRecord = search(record.name);
            if (origRecord != null) {
                origRecord.merge(record);
            }else{
                directoryRecords.add(record);
            }
        }

        /**
         * Reads the device repository first and falls back to the cache file only when it answers
         * "{}". Parsed directories are appended to any already held, so filter() calls this only
         * while the record is empty.
         */
        public boolean pull() {
            String data = repositories.get(REPOSITORY_DEVICE).pull();
            if (data.equals("{}")) {
                data = repositories.get(REPOSITORY_CACHE).pull();
            }
            if (data == null || data.equals("{}") ||  false == fromJson(data)) {
                Log.d(TAG, "[V2] parse records failed");
                return false;
            }
            return true;
        }

        /**
         * Serialises the whole record and writes it to the chosen repository; false when
         * serialisation fails or the repository refuses, which the device and server ones always
         * do.
         */
        public boolean push(int repoId) {
            boolean ret = false;
            BackupRecordRepository repo = repositories.get(repoId);
            JSONObject json = toJson();
            if (json != null) {
                ret = repo.push(json.toString());
            }
            return ret;
        }

        public DirectoryRecord search(String name) {
            for (DirectoryRecord record : directoryRecords) {
                if (record.name.equals(name)) {
                    return record;
                }
            }
            return null;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("c", code);
                json.put("v", version);
                json.put("r", root);
                json.put("d", dir);
                JSONArray directoryArray = new JSONArray();
                json.put("rs", directoryArray);
                for(DirectoryRecord record : directoryRecords) {
                    JSONObject recordJson = record.toJson();
                    if (recordJson != null) {
                        directoryArray.put(recordJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        /**
         * Missing keys become 0 or an empty string through the opt getters and entries that are
         * not objects are skipped; the method returns true.
         */
        public boolean fromJson(JSONObject json) {
            this.code = json.optInt("c");
            this.version = json.optInt("v");
            this.root = json.optString("r");
            this.dir = json.optString("d");

            JSONArray array = json.optJSONArray("rs");
            if (array != null) {
                for(int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        DirectoryRecord record = new DirectoryRecord();
                        if (record.fromJson(obj)) {
                            directoryRecords.add(record);
                        }
                    }
                }
            }
            return true;
        }

        public void merge(LinkedList<DirectoryRecord> records) {
            for(DirectoryRecord record : records) {
                merge(record);
            }
        }
    }

    public class BackupFilter extends BackupRecord {
        private BackupFilter() {
        }

        /**
         * Copies every album's metadata into a new set, keeping an album even when all its photos
         * are filtered out, and adds only photos has() does not report as backed up. Root, dir and
         * version come from the record, not from the input set.
         */
        public AlbumSet filter(AlbumSet set) {
            AlbumSet filtered = new AlbumSet();
            filtered.setRoot(this.root);
            filtered.setDir(this.dir);
            filtered.setVersion(this.version);

            for(AlbumInfo ai: set.get().values()) {
                AlbumInfo fai = new AlbumInfo();
                fai.setRootPath(ai.getRootPath());
                fai.setSubPath(ai.getSubPath());
                fai.setName(ai.getName());
                fai.setTime(ai.getTime());
                filtered.add(fai.getName(), fai);
                for(PhotoInfo pi: ai.get()) {
                    if (has(pi) == false) {
                        fai.add(pi);
                    }
                }
            }
            return filtered;
        }
    }

    /**
     * Backed-up state of one directory: a file whose time lies in [rangeBegin, rangeEnd] counts as
     * done unless segmentRecords lists it as a partial upload with a resume offset. A rangeBegin
     * of 0 means no range yet.
     */
    public class DirectoryRecord {
        protected String machine;
        protected String name;
        protected long lastBackupTime;
        protected long rangeBegin;
        protected long rangeEnd;

        protected ArrayList<SegmentRecord> segmentRecords = new ArrayList<SegmentRecord>();

        public DirectoryRecord() {
        }

        public DirectoryRecord(String name) {
            this.name = name;
        }

        /**
         * Drops segment entries whose file time the range now covers. Walking backwards keeps
         * unvisited indexes valid after a removal; remove(Object) uses Object.equals, since
         * SegmentRecord only adds an equals(PhotoInfo) overload, so that very entry is removed.
         */
        public void clean() {
            for (int i = segmentRecords.size() - 1; i >= 0; --i) {
                SegmentRecord record = segmentRecords.get(i);
                long time = record.fileTime;
                if (time >= rangeBegin && time <= rangeEnd) {
                    segmentRecords.remove(record);
                }
            }
        }

        public boolean fromJson(String data) {
            boolean ret = false;
            try {
                JSONTokener tokener = new JSONTokener(data);
                ret = fromJson(((JSONObject) tokener.nextValue()));
            } catch (JSONException e) {
                ret = false;
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Inside the range, a matching segment entry copies its offset into the photo and returns
         * false so the upload resumes from there; otherwise true. Times outside the range are not
         * done.
         */
        public boolean isDone(PhotoInfo photo) {
            if (photo.getTime() >= rangeBegin && photo.getTime() <= rangeEnd) {
                for(SegmentRecord record : segmentRecords) {
                    if (record.equals(photo)) {
                        photo.setOffset(record.offset);
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * A 0 rangeBegin is treated as unset: 1200 and 1500 give 1200, while 0 and 1500 give 1500.
         * rangeEnd takes the larger end, and clean() then drops segment entries the wider range
         * now covers.
         */
        public void merge(DirectoryRecord record) {
            lastBackupTime = Math.max(lastBackupTime, record.lastBackupTime);
            if (false == (rangeBegin == 0 || record.rangeBegin == 0)) {
                rangeBegin = Math.min(rangeBegin, record.rangeBegin);
            } else {
                rangeBegin = Math.max(rangeBegin, record.rangeBegin);
            }
            rangeEnd = Math.max(rangeEnd, record.rangeEnd);
            clean();
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("m", machine);
                json.put("a", name);
                json.put("l", lastBackupTime);
                json.put("b", rangeBegin);
                json.put("e", rangeEnd);
                JSONArray segmentArray = new JSONArray();
                json.put("ss", segmentArray);
                for (SegmentRecord record : segmentRecords) {
                    JSONObject segmentJson = record.toJson();
                    if (segmentJson != null) {
                        segmentArray.put(segmentJson);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        /**
         * As in BackupRecord.fromJson, missing keys give 0 or empty strings and the method returns
         * true.
         */
        public boolean fromJson(JSONObject json) {
            this.machine = json.optString("m");
            this.name = json.optString("a");
            this.lastBackupTime = json.optLong("l");
            this.rangeBegin = json.optLong("b");
            this.rangeEnd = json.optLong("e");

            JSONArray array = json.optJSONArray("ss");
            if (array != null) {
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject obj = array.optJSONObject(i);
                    SegmentRecord record = new SegmentRecord();
                    if (record.fromJson(obj)) {
                        segmentRecords.add(record);
                    }
                }
            }
            return true;
        }

        /**
         * Widens the range to include time: from 0, update(1000) gives [1000, 1000] and then
         * update(900) gives [900, 1000].
         */
        public void update(long time) {
            rangeBegin = (rangeBegin == 0) ? time : Math.min(rangeBegin, time);
            rangeEnd = Math.max(rangeEnd, time);
            clean();
        }
    }

    /**
     * One partly uploaded file as stored in the record: path, time, size and the byte offset to
     * resume from.
     */
    public class SegmentRecord {
        protected String filePath;
        protected long fileTime;
        protected long fileSize;
        protected long offset;

        private SegmentRecord() {
        }

        /**
         * Matches on album name, file name, size and time rather than full path; only the photo
         * side gets the _video suffix, so for videos the stored path's album name must already end
         * with it.
         */
        public boolean equals(PhotoInfo photo) {
            String dir0 = PhotoScanner.getAlbumName(this.filePath);
            String name0 = PhotoScanner.getFileName(this.filePath);
            String dir1 = PhotoScanner.getAlbumName(photo.getFullPath());
            String name1 = PhotoScanner.getFileName(photo.getFullPath());
            if (photo.getMediaType() == 1) {
                dir1 += "_video";
            }
            return ((dir0.equals(dir1)) && (name0.equals(name1))
                    && (photo.getSize() == this.fileSize) && (photo.getTime() == this.fileTime));
        }

        public boolean fromJson(String data) {
            boolean ret = false;
            try {
                JSONTokener tokener = new JSONTokener(data);
                ret = fromJson(((JSONObject) tokener.nextValue()));
            } catch (JSONException e) {
                ret = false;
                e.printStackTrace();
            }
            return ret;
        }

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("p", filePath);
                json.put("t", fileTime);
                json.put("s", fileSize);
                json.put("o", offset);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return json;
        }

        public boolean fromJson(JSONObject json) {
            this.filePath = json.optString("p");
            this.fileTime = json.optLong("t");
            this.fileSize = json.optLong("s");
            this.offset = json.optLong("o");
            return true;
        }
    }

    /**
     * Reads records from the host's records endpoint, versioned like the upload URL; push returns
     * false.
     */
    public class BackupRecordDeviceRepository implements BackupRecordRepository {
        private BackupRecordDeviceRepository() {
        }

        @Override
        public String pull() {
            String urlV2 = host + "/api/v2/records";
            String urlV3 = host + "/api/v3/records";
            String url = (FileAPI2.this.apiVersion == 3) ? urlV3 : urlV2;
            return HttpAPI.get(url, getHttpHeaders(), null, null);
        }

        @Override
        public boolean push(String data) {
            return false;
        }
    }

    /**
     * Keeps the records in the app's external cache directory, one file per remotePid.
     */
    public class BackupRecordCacheRepository implements BackupRecordRepository {
        private BackupRecordCacheRepository() {
        }

        @Override
        public String pull() {
            File cacheDir = context.getExternalCacheDir();
            File file = new File(cacheDir, remotePid + ".records.v3.cache");
            if (file.exists()) {
                try {
                    FileInputStream stream = new FileInputStream(file);
                    byte[] buffer = new byte[(int) file.length()];
                    // The whole file is read. A missing file, zero bytes or an IOException all
                    // give "{}".
                    int size = 0;
                    int n;
                    while (size < buffer.length && (n = stream.read(buffer, size, buffer.length - size)) > 0) {
                        size += n;
                    }

                    stream.close();
                    if (size > 0) {
                        return new String(buffer, 0, size, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "{}";
        }

        @Override
        public boolean push(String data) {
            File cacheDir = context.getExternalCacheDir();
            File file = new File(cacheDir, remotePid + ".records.v3.cache");
            // FileWriter truncates the file, so each push replaces the whole cached record.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    public class BackupRecordServerRepository implements BackupRecordRepository {
        private BackupRecordServerRepository() {
        }

        @Override
        public String pull() {
            return null;
        }

        @Override
        public boolean push(String data) {
            return false;
        }
    }

    /**
     * pull returns the record text, with "{}" from the cache repository when it has none; push
     * returns whether the text was stored.
     */
    public interface BackupRecordRepository {
        String pull();
        boolean push(String data);
    }

    @Override
    public AlbumSet filter(AlbumSet set, IProgress callback) {
        boolean ret = true;
        BackupFilter backupFilter = backupRecords.get(remotePid);
        if (backupFilter == null) {
            backupFilter = new BackupFilter();
            backupRecords.put(remotePid, backupFilter);
        }

        if (false == backupFilter.isEmpty()){
            Log.d(TAG, "backup record is exist, no pull required");
        } else {
            ret = backupFilter.pull();
            if (ret == false) {
                Log.d(TAG, "backup record pull failed");
                return set;
            } else {
                Log.d(TAG, "backup record pull success, push to local cache");
                backupFilter.push(BackupRecord.REPOSITORY_CACHE);
            }
        }
        AlbumSet filteredSet = backupFilter.filter(set);
        Log.d(TAG, "[V2] non-backed up album:" + String.valueOf(filteredSet.size()));
        return filteredSet;
    }

    /**
     * Passes localPid before remotePid to the superclass constructor, the same order as the
     * five-argument form.
     */
    public FileAPI2(String host, String remotePid, String localPid, Context context) {
        super(host, localPid, remotePid, context);
    }

    public FileAPI2(String host, String machine, String remotePid, String localPid, Context context) {
        super(host, localPid, remotePid, context);
        this.machine = machine;
    }

    @Override
    public String getFolder(IProgress callback) {
        String url = host + "/api/v3/mach";
        String ret = HttpAPI.get(url, getHttpHeaders(), null, callback);
        try {
            JSONTokener tokener = new JSONTokener(ret);
            JSONObject json = (JSONObject) tokener.nextValue();
            int code = json.getInt("code");
            if (code != 0) {
                return null;
            }
            return json.getString("dir");
        } catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Identifies the device on every request: spaces are stripped, and model, brand and localPid
     * are upper-cased. localPid fills both the serial and the id header.
     */
    public HashMap<String, String> getHttpHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("F-Machine", machine.replaceAll(" ", ""));
        headers.put("F-MachineModel", Build.MODEL.toUpperCase().replaceAll(" ", ""));
        headers.put("F-MachineBrand", Build.BRAND.toUpperCase().replaceAll(" ", ""));
        headers.put("F-MachineSerial", localPid.toUpperCase().replaceAll(" ", ""));
        headers.put("F-MachineId", localPid.toUpperCase().replaceAll(" ", ""));
        return headers;
    }

    @Override
    public String getRootDir(IProgress callback) {
        String url = host + "/api/v4/dir/root";
        String ret = HttpAPI.get(url, getHttpHeaders(), null, callback);
        try {
            JSONTokener tokener = new JSONTokener(ret);
            JSONObject json = (JSONObject) tokener.nextValue();
            int code = json.getInt("code");
            if (code != 0) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");
            return data.getString("dir");
        } catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean setFolder(String dir, IProgress callback) {
        String url = host + "/api/v3/mach";
        JSONObject json = new JSONObject();
        try {
            json.put("dir", dir);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String ret = HttpAPI.post(url, getHttpHeaders(), json.toString(), callback);
        try {
            JSONTokener tokener = new JSONTokener(ret);
            JSONObject resp = (JSONObject) tokener.nextValue();
            int code = resp.optInt("code");
            if (0 == code) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean setRootDir(String dir, IProgress callback) {
        String url = host + "/api/v4/dir/root";
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("dir", dir);
            json.put("type", 103);
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        String ret = HttpAPI.post(url, getHttpHeaders(), json.toString(), callback);
        try {
            JSONTokener tokener = new JSONTokener(ret);
            JSONObject resp = (JSONObject) tokener.nextValue();
            int code = resp.optInt("code");
            if (0 == code) {
                backupRecords.remove(remotePid);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int upload(AlbumSet set, String[] keys, IReporter reporter) {
        BackupExecutor executor = new BackupExecutor(set, keys, reporter);

        executor.start();
        executor.join();

        BackupTaskRecord taskRecord = executor.backupTask;
        LinkedList<DirectoryRecord> dirRecords = taskRecord.getRecords();
        BackupFilter backupRecord = backupRecords.get(remotePid);
        if (backupRecord != null) {
            backupRecord.merge(dirRecords);
            backupRecord.push(BackupRecord.REPOSITORY_CACHE);
        }
        return 0;
    }
}
