/*
 * Brings files under localDir in line with a JSON data set on an AsyncTask worker thread. The data
 * set is either preset or fetched from baseUrl/dataSetName, and only entries whose version_code
 * equals versionCode are kept. runTask fixes the order of work: first move a tab-separated list
 * into the "download" preference and out to a JSON file, then load the saved file list and parse
 * the data set. After that it plans, waits for proceed(), fetches the planned files through
 * FileDownloader and checks each against its MD5. The file list is rewritten after planning and
 * again after verification, so a stopped run resumes from the recorded sizes. Outcomes reach the
 * UI thread through DownloadCallback.
 */
package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ui.LibException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task fetches a data set, which contains file info along with its MD5 value per version code.
 * According to the information, the task checks existing files to be outdated or not.
 * If there's outdated files or lacked files, the task will download the file by its single job handler
 * "FileDownloader".
 * This task uses files ended with "___DL.*" as temporary configuration files.
 */
public class DataSetDownloadTask extends AsyncTask implements FileDownloader.DownloadListener {

    /** Temporary text file listing files to download. */
    private String       textListFileName = "___DL.txt";

    /**
     * Name of the JSON file that saveJsonFromPrefs writes from the "download" preference; the file
     * list that is loaded and saved uses dataSetName instead.
     */
    private String       jsonListFileName = "___DL.json";

    /** Interval milliseconds that checks the cancelled. */
    private int          waitIntervalMs   = 300;

    /**
     * Used to open SharedPreferences and passed to FileDownloader for every fetch.
     */
    private Context      context         = null;

    /** Version code matched against the data set entries. */
    private int          versionCode     = 0;

    /**
     * Prefix for the data set URL and for every file URL, joined with "/"; an empty string leaves
     * the relative paths unprefixed.
     */
    private String       baseUrl         = null;

    /** Name of the data set file on remote, also used as the local list file name. */
    private String       dataSetName     = null;

    /** Preset data set; fetched from remote when null. */
    private String       presetData        = null;

    /** Local dir where files will be saved. */
    private String       localDir        = null;

    /** Relative sub dir from local dir. */
    private String       subDir          = null;

    /**
     * Gets one outcome on the UI thread: onCancelled, or else onUpToDate, onSuccess or onFailure
     * through notifyResult.
     */
    private DownloadCallback callback = null;

    /**
     * Data set entries for versionCode, keyed by file_name; parseDataSet rebuilds it, and a later
     * entry with the same file_name replaces an earlier one.
     */
    private HashMap      remoteFiles     = null;

    /**
     * File records keyed by the path relative to localDir, which is subDir joined with the file
     * name. loadFileList fills it, buildDownloadPlan replaces each entry, and saveFileList writes
     * it out.
     */
    private HashMap      localFiles      = null;

    /**
     * Work handed to the fetcher, keyed by file name. Planning adds every remote file, completed
     * ones included, with downloaded set to the resume offset.
     */
    private HashMap      pendingFiles    = null;

    /** Fetch engine. */
    private FileDownloader manager = null;

    /** The name of the file downloaded currently. */
    private String       currentFile     = null;

    /** KB downloaded so far over all files. */
    private int          progress = 0;

    /** Total KB of files to download. */
    private int totalKb = 0;

    /** Current task phase numeric code initialized by 1. */
    private int          phase = 0;

    /**
     * Set by verifyChecksums or by runTask's catch blocks; if it is non-null when runTask ends,
     * the task result is false.
     */
    private String errorMessage = null;

    /** Running status. */
    private boolean running = false;

    /**
     * Volatile because proceed() clears it from another thread while waitForProcessing polls it on
     * the worker.
     */
    private volatile boolean looping = false;

    /**
     * Set when the plan finds nothing to fetch, or when the data set fetch in the verifying branch
     * returns null; notifyResult then calls onUpToDate instead of onSuccess.
     */
    private boolean upToDate = false;

    /**
     * When true, runTask checks isDownloadComplete first and planning marks loaded records that
     * are not in remoteFiles as non-essential. New records are essential only when this is true,
     * so without it isDownloadComplete ignores them.
     */
    private boolean verifyExisting = false;

    /**
     * Data set downloader's constructor.
     * @param ctx Master activity context.
     * @param ver Version code of the data set entries to use.
     * @param baseUrl Base url to the remote host.
     * @param dataSetName Data set file name on remote.
     * @param presetData Preset data set, or null to fetch it.
     * @param localDir Target file saved dir on local.
     * @param subDir Relative path to create on local dir.
     * @param verify Enable verifying process.
     * @param callback Caller's notify processes to main UI thread.
     */
    public DataSetDownloadTask(Context ctx, int ver, String baseUrl, String dataSetName,
                               String presetData, String localDir, String subDir,
                               boolean verify, DownloadCallback callback) {
        // The application context keeps the caller's Activity from being held for the whole
        // background run.
        context = ctx.getApplicationContext();
        this.baseUrl = baseUrl;
        this.versionCode = ver;
        this.dataSetName = dataSetName;
        this.presetData = presetData;
        this.localDir = localDir;
        this.subDir = subDir;
        this.verifyExisting = verify;
        this.callback = callback;
        // A null subDir becomes empty, so joinPath drops it and files go directly under localDir.
        if (subDir == null)  this.subDir = "";
        phase = 0;
        // Both maps start empty, so getRemainingBytes and getTotalBytes return 0 before the task
        // runs.
        localFiles = new HashMap();
        pendingFiles = new HashMap();
    }

    /**
     * Does nothing when the preference already holds a value or the text list is absent, so the
     * migration takes place at most once per preference value.
     */
    private void writeListToPrefs() throws IOException, JSONException {
        final SharedPreferences p = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        String str = p.getString("download", "");
        if (!str.equals("")) {
            return;
        }
        final String fileName = joinPath(localDir, textListFileName, "/");
        if (!app.ui.Util.fileExists(fileName)) {
            return;
        }
        final FileInputStream fis = new FileInputStream(fileName);
        final InputStreamReader isr = new InputStreamReader(fis);
        final BufferedReader br = new BufferedReader(isr);
        // Builds the {"file_list": [...]} shape that saveFileList writes and isDownloadComplete
        // and loadFileList read.
        final JSONObject jsonObj = new JSONObject();
        final JSONArray jsonArr = new JSONArray();
        jsonObj.put("file_list", jsonArr);
        for ( ; ; ) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            // Only four-field lines become entries, marked essential and not completed. Example:
            // "a.bin\tx\t2048\tabc" gives file_name a.bin, original_size 2048 and md5 abc, and the
            // second field is ignored.
            String[] words = line.split("\t");
            if (words.length == 1)  continue;
            if (words.length != 4)  continue;
            final JSONObject fe = new JSONObject();
            fe.put("file_name", words[0]);
            fe.put("original_size", Long.parseLong(words[2]));
            fe.put("md5", words[3]);
            fe.put("completed", false);
            fe.put("essential", true);
            jsonArr.put(fe);
        }
        br.close();
        isr.close();
        fis.close();
        SharedPreferences.Editor ed = p.edit();
        ed.putString("download", jsonObj.toString());
        // commit writes synchronously, so saveJsonFromPrefs, which runs next, reads the stored
        // value.
        ed.commit();
    }

    /**
     * Copies the "download" preference to ___DL.json under localDir unless the preference is empty
     * or the file already exists, so an existing file is never overwritten.
     */
    private void saveJsonFromPrefs() throws IOException {
        SharedPreferences p = context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
        String str = p.getString("download", "");
        if (str.equals("")) {
            return;
        }
        final String fileName = joinPath(localDir, jsonListFileName, "/");
        if (app.ui.Util.fileExists(fileName)) {
            return;
        }
        app.ui.Util.writeFile(fileName, str);
    }

    /**
     * Joins with the separator and drops an empty side: ("a","b") gives "a/b", ("","b") gives "b"
     * and ("a","") gives "a". A null argument throws NullPointerException at equals.
     */
    private static String joinPath(final String dir1, final String dir2, final String separator) {
        if (dir1.equals(""))  return dir2;
        if (dir2.equals(""))  return dir1;
        return dir1 + separator + dir2;
    }

    /**
     * Canonicalizes both paths, which resolves ".." and symbolic links, and requires the target to
     * start with the base plus a separator. The separator keeps "/data/app2/x" from matching the
     * base "/data/app". An empty dir means the current directory.
     */
    private static boolean isInsideDir(final String dir, final String path) throws IOException {
        final String base = new File(dir.equals("") ? "." : dir).getCanonicalPath();
        final String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Example: ("root","sub","f.bin","/") gives "root/sub/f.bin", and an empty sub gives
     * "root/f.bin".
     */
    private static String joinPathSegments(final String dir1, final String dir2, final String dir3,
                                           final String separator) {
        return joinPath(joinPath(dir1, dir2, separator), dir3, separator);
    }

    /**
     * Hashes only records not yet marked completed and compares each hash with the data set's md5.
     * On the first mismatch it deletes the file, sets errorMessage and returns false without
     * saving the list. Otherwise every checked record becomes completed and the list is saved.
     */
    private boolean verifyChecksums(final String listFileName, final String localDir,
                                    final String subDir)
            throws IOException, NoSuchAlgorithmException, JSONException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        for (Object obj : remoteFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final RemoteFileInfo rf = (RemoteFileInfo)entry.getValue();
            // Looks the record up under the subDir-prefixed key that buildDownloadPlan used;
            // planning puts a record for every remote file.
            final LocalFileRecord local = (LocalFileRecord)localFiles.get(joinPath(subDir,
                    rf.fileName, "/"));
            if (!local.completed) {
                final String fileName = joinPath(localDir, local.path, "/");
                final InputStream is = new FileInputStream(fileName);
                final byte[] buf = new byte[4096];
                for ( ; ; ) {
                    final int size = is.read(buf, 0, buf.length);
                    if (size < 0)  break;
                    digest.update(buf, 0, size);
                }
                is.close();
                String hex = app.ui.Util.digestToHex(digest);
                if (!local.md5.equals(hex)) {
                    errorMessage = "ファイルが破損しています！ (" + local.path + ")\n" +
                            "正: " + local.md5 + "\n" +
                            "現: " + hex;
                    // Deleting the damaged file makes the next plan find it absent and fetch it
                    // again from byte 0.
                    app.ui.Util.deleteFile(joinPath(localDir, local.path, "/"));
                    return false;
                }
                local.completed = true;
            }
        }
        // Saves the completed flags so that isDownloadComplete and later runs see the verified
        // state.
        saveFileList(listFileName, localDir);
        return true;
    }

    /**
     * Let the plan to download files which check, delete unverified files and then be put into
     * fetch list.
     * @return true for something should be downloaded in pending list, false for nothing.
     */
    private boolean buildDownloadPlan(final String listFileName, final String localDir,
                                      final String subDir) throws IOException, JSONException {
        // Loaded records whose path is not a key of remoteFiles stop being essential, so
        // isDownloadComplete no longer waits on them.
        if (verifyExisting) {
            for (Object obj : localFiles.entrySet()) {
                final Map.Entry entry = (Map.Entry)obj;
                final LocalFileRecord local = (LocalFileRecord)entry.getValue();
                if (!remoteFiles.containsKey(local.path)) {
                    local.essential = false;
                }
            }
        }
        final String planDir = joinPath(localDir, subDir, "/");
        // Every remote name is checked before any file is touched. A name such as "../x" resolves
        // outside localDir/subDir and aborts with IOException, with no files deleted and the list
        // unsaved.
        for (Object obj : remoteFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final RemoteFileInfo rf = (RemoteFileInfo)entry.getValue();
            if (!isInsideDir(planDir, joinPath(planDir, rf.fileName, "/"))) {
                throw new IOException("不正なファイル名です。 (" + rf.fileName + ")");
            }
        }
        // Becomes true when any file needs fetching; files present with a matching md5 and marked
        // completed leave it unchanged.
        boolean todo = false;
        for (Object obj : remoteFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final RemoteFileInfo rf = (RemoteFileInfo)entry.getValue();

            // A new record replaces the loaded one and takes its size and md5 from the data set.
            final LocalFileRecord local = new LocalFileRecord();
            final String path = joinPath(subDir, rf.fileName, "/");
            local.path = path;
            local.originalSize = rf.fileSize;
            local.localSize = 0;
            local.md5 = rf.md5;
            local.essential = verifyExisting;
            local.completed = false;
            boolean restart = false;
            // The local file exists: it resumes or counts as done when its record's md5 matches,
            // and otherwise it is deleted and restarted. A file that is absent restarts.
            if (app.ui.Util.fileExists(joinPath(localDir, path, "/"))) {
                if (localFiles.containsKey(path) && ((LocalFileRecord)localFiles.get(path)).md5
                        .equals(rf.md5)) {
                    // Example: a record holding 1,000 bytes of a 4,096-byte file with a matching
                    // md5 and completed false resumes at byte 1,000.
                    if (!((LocalFileRecord)localFiles.get(path)).completed) {
                        local.localSize =
                                ((LocalFileRecord)localFiles.get(path)).localSize;
                        local.completed = false;
                        todo = true;
                    } else {
                        local.localSize =
                                ((LocalFileRecord)localFiles.get(path)).localSize;
                        local.completed = true;
                    }
                } else {
                    // Removing the old content means no stale bytes remain when the fetch starts
                    // again at byte 0.
                    app.ui.Util.deleteFile(joinPath(localDir, path, "/"));
                    restart = true;
                    todo = true;
                }
            } else {
                restart = true;
                todo = true;
            }

            // Completed files are queued as well, with downloaded equal to their recorded size.
            final DownloadEntry de = new DownloadEntry();
            // relativePath is the remote in_file_name that forms the URL; fileName is the local
            // name under subDir.
            de.relativePath = rf.inFileName;
            de.fileName = rf.fileName;
            de.size = rf.fileSize;
            de.downloaded = restart ? 0 :
                    ((LocalFileRecord)localFiles.get(path)).localSize;
            // Keyed by file name, so one data set name yields one work item.
            pendingFiles.put(de.fileName, de);

            localFiles.put(path, local);
        }
        // Saving before the wait and the fetch stores the new md5s and flags, so an interrupted
        // run resumes against them.
        saveFileList(listFileName, localDir);
        return todo;
    }

    /**
     * Reads {"data_set":[{"version_code":…,"data":[…]}]}, and several matching entries merge into
     * one map. A missing key or wrong type raises JSONException, which is rethrown as LibException
     * with the raw text appended.
     */
    private void parseDataSet(final String dataSet) throws LibException {
        try {
            // Collect target data's file name and MD5.
            remoteFiles  = new HashMap();
            final JSONObject jsonObj = new JSONObject(dataSet);
            final JSONArray jsonArr = jsonObj.getJSONArray("data_set");
            for (int i = 0; i < jsonArr.length(); i++) {
                final JSONObject entry = jsonArr.getJSONObject(i);
                // Collect matched entries only.
                if (entry.getInt("version_code") == versionCode) {
                    final JSONArray dataArr = entry.getJSONArray("data");
                    for (int j = 0; j < dataArr.length(); j++) {
                        final JSONObject one = dataArr.getJSONObject(j);
                        final RemoteFileInfo rf = new RemoteFileInfo();
                        rf.inFileName = one.getString("in_file_name");
                        rf.fileName = one.getString("file_name");
                        rf.fileSize = one.getLong("file_size");
                        rf.md5 = one.getString("md5");
                        remoteFiles.put(rf.fileName, rf);
                    }
                }
            }
        } catch (JSONException e) {
            throw new LibException("受信データの解析に失敗しました。" + dataSet);
        }
    }

    /**
     * Phases: 4 while waiting for proceed, 2 while fetching, 3 while verifying. A cancellation
     * between steps skips the remaining ones.
     */
    private void startDownload(final String dataSet)
            throws IOException, NoSuchAlgorithmException, JSONException, LibException {
        // Parse the data set JSON.
        parseDataSet(dataSet);
        // The plan and the saved list are done before the wait, so they reflect the new data set
        // even if proceed() is never called.
        final boolean todo = buildDownloadPlan(dataSetName, localDir, subDir);
        if (todo) {
            // Wait until proceed() is called or the task is cancelled.
            phase = 4;
            waitForProcessing();
            // Start or continue downloading.
            if (!isCancelled()) {
                phase = 2;
                startFetch();
            }
            // Verify all pending files by their MD5 hash.
            if (!isCancelled()) {
                phase = 3;
                // Its boolean result is not used here; a mismatch shows up through errorMessage,
                // which runTask turns into false.
                verifyChecksums(dataSetName, localDir, subDir);
            }
        } else {
            // No pending files, which is not a failure.
            upToDate = true;
        }
    }

    /**
     * Returns true only when the list file exists, is non-empty and every essential entry has
     * completed set to true. An entry without an essential flag counts as essential, and one
     * without a completed flag counts as incomplete. An empty file_list returns true.
     */
    public static boolean isDownloadComplete(final String listFileName, final String localDir)
            throws IOException, JSONException {
        final String fileName = joinPath(localDir, listFileName, "/");
        if (app.ui.Util.fileExists(fileName)) {
            String json = app.ui.Util.readFile(fileName);
            if (!json.equals("")) {
                final JSONObject jsonObj = new JSONObject(json);
                final JSONArray jsonArr = jsonObj.getJSONArray("file_list");
                for (int i = 0; i < jsonArr.length(); i++) {
                    final JSONObject entry = jsonArr.getJSONObject(i);
                    boolean essential = true;
                    if (entry.has("essential")) {
                        essential = entry.getBoolean("essential");
                    }
                    if (essential) {
                        if (!entry.has("completed"))  return false;
                        if (!entry.getBoolean("completed"))  return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds localFiles from the saved list and skips entries whose file no longer exists.
     * localSize is measured with available() on the file and later becomes the resume offset. On
     * malformed JSON the list file is deleted and the exception rethrown, so the next run starts
     * with an empty list.
     */
    private void loadFileList(final String listFileName, final String localDir)
            throws IOException, JSONException {
        localFiles = new HashMap();
        final String fileName = joinPath(localDir, listFileName, "/");
        try {
            if (app.ui.Util.fileExists(fileName)) {
                String json = app.ui.Util.readFile(fileName);
                if (!json.equals("")) {
                    final JSONObject jsonObj = new JSONObject(json);
                    final JSONArray jsonArr = jsonObj.getJSONArray("file_list");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        final JSONObject entry = jsonArr.getJSONObject(i);
                        final File file = new File(joinPath(localDir, entry.getString("file_name"),
                                "/"));
                        if (file.exists()) {
                            final FileInputStream fis = new FileInputStream(file);
                            long available = fis.available();
                            fis.close();
                            final LocalFileRecord local = new LocalFileRecord();
                            local.path = entry.getString("file_name");
                            local.originalSize = entry.getLong("original_size");
                            local.md5 = entry.getString("md5");
                            local.localSize = available;
                            local.essential = true;
                            local.completed = false;
                            // A leading "/" is stripped so the key matches the form joinPath
                            // produces during planning.
                            if (local.path.startsWith("/"))  local.path = local.path.substring(1);
                            if (entry.has("essential")) {
                                local.essential = entry.getBoolean("essential");
                            }
                            if (entry.has("completed")) {
                                local.completed = entry.getBoolean("completed");
                            }
                            localFiles.put(local.path, local);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // Remove broken temporary file.
            app.ui.Util.deleteFile(fileName);
            throw e;
        }
    }

    /**
     * Rewrites the whole list from localFiles; localSize is not stored because loadFileList
     * measures the file on disk instead.
     */
    private void saveFileList(final String listFileName, final String localDir)
            throws IOException, JSONException {
        final JSONObject jsonObj = new JSONObject();
        final JSONArray jsonArr = new JSONArray();
        jsonObj.put("file_list", jsonArr);
        for (Object obj : localFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final LocalFileRecord local = (LocalFileRecord)entry.getValue();
            final JSONObject js = new JSONObject();
            js.put("file_name", local.path);
            js.put("original_size", local.originalSize);
            js.put("md5", local.md5);
            js.put("essential", local.essential);
            js.put("completed", local.completed);
            jsonArr.put(js);
        }
        app.ui.Util.writeFile(joinPath(localDir, listFileName, "/"), jsonObj.toString());
    }

    /**
     * Start downloading.
     */
    private void startFetch() throws LibException {
        final ArrayList items = new ArrayList();
        for (Object obj : pendingFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadEntry de = (DownloadEntry)entry.getValue();
            // Each file is truncated to whole KB before summing: sizes of 1,500 and 2,600 bytes
            // give 1 + 2 = 3.
            totalKb += (int)(de.size / 1024);
        }
        for (Object obj : pendingFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadEntry de = (DownloadEntry)entry.getValue();
            // DownloadItem is an inner class of FileDownloader, so it is created through the
            // manager set in runTask.
            final FileDownloader.DownloadItem item = manager.new DownloadItem();
            item.url = joinPath(baseUrl, de.relativePath, "/");
            item.name = de.relativePath;
            item.totalBytes = de.size;
            item.doneBytes = de.downloaded;
            // Example: localDir "/d", subDir "s" and name "f.bin" give "/d/s/f.bin".
            item.filePath = joinPathSegments(localDir, subDir, de.fileName, "/");
            items.add(item);
        }
        // Passes this task as the listener, which connects the fetcher to onProgress and
        // isDownloadCancelled.
        manager.downloadAll(context, items, this);
    }

    /**
     * Wait until proceed() is called or the task is cancelled.
     */
    private void waitForProcessing() {
        // Blocks the worker until proceed clears looping or the task is cancelled. Each check
        // is at most waitIntervalMs (300 ms) apart. running stays true afterwards until
        // stopRunning.
        running = true;
        looping = true;
        while (looping) {
            if (isCancelled())  break;
            app.ui.Util.sleep(waitIntervalMs);
        }
    }

    // Called by the downloader with the current file and its progress.
    @Override
    public void onProgress(final String name, final long progress) {
        // Converts bytes to KB and passes them to onProgressUpdate on the UI thread: 5,242,880
        // bytes become 5120.
        currentFile = name;
        publishProgress(new Integer[]{(int)(progress / 1024)});
    }

    @Override
    public boolean isDownloadCancelled() {
        // Gives the fetcher the AsyncTask cancellation state.
        return isCancelled();
    }

    @Override
    protected Object doInBackground(final Object[] params) {
        // The Boolean from runTask becomes the Object that onPostExecute receives.
        return runTask();
    }

    /**
     * Worker of the asynchronous task, which will be called on the worker thread
     * in parallel with UI.
     */
    protected Boolean runTask(final Void... params) {
        // Resets the counters and errorMessage for each run; phase 1 covers setup until
        // startDownload moves it on.
        progress = 0;
        totalKb  = 0;
        errorMessage = null;
        phase    = 1;

        try {
            context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            // Must run before saveJsonFromPrefs, which copies out the preference this call fills.
            writeListToPrefs();
            saveJsonFromPrefs();
            // Only when verification is on and the saved list is complete does the fetch use
            // downloadTextSafely, with a null result reported as up to date. Otherwise
            // downloadText is used, and a null result leaves upToDate false, which without an
            // error reports success.
            if (verifyExisting && isDownloadComplete(dataSetName, localDir)) {
                // Load data previously for skipping downloads per each file.
                loadFileList(dataSetName, localDir);
                manager = new FileDownloader();
                String dataSet = presetData;
                if (dataSet == null) {
                    // Download the data set from the remote location.
                    dataSet = manager.downloadTextSafely(context,
                            joinPath(baseUrl, dataSetName, "/"), dataSetName,
                            null);
                }
                // Skip late processes when download failed.
                if (dataSet != null) {
                    startDownload(dataSet);
                } else {
                    upToDate = true;
                }
            } else {
                // Load data previously for skipping downloads per each file.
                loadFileList(dataSetName, localDir);
                manager = new FileDownloader();
                String dataSet = presetData;
                if (dataSet == null) {
                    // Download the data set from the remote location.
                    dataSet = manager.downloadText(context,
                            joinPath(baseUrl, dataSetName, "/"),
                            dataSetName, null);
                }
                // Skip late processes when download failed.
                if (dataSet != null) {
                    startDownload(dataSet);
                }
            }
        } catch (LibException e) {
            // Each checked exception becomes errorMessage; unchecked exceptions are not caught
            // here.
            errorMessage = e.toString();
        } catch (NoSuchAlgorithmException e) {
            errorMessage = "アルゴリズムが見つかりませんでした。" + e.toString();
        } catch (JSONException e) {
            errorMessage = "情報の解析に失敗しました。" + e.toString();
        } catch (IOException e) {
            errorMessage = e.toString();
        }

        return errorMessage != null ? false : true;
    }

    /**
     * Only clears the running flag; it neither cancels the task nor ends the wait.
     */
    public void stopRunning() {
        running = false;
    }

    /**
     * Sums size minus downloaded over pendingFiles, where downloaded is the offset set during
     * planning and not changed afterwards. Example: a 4,096-byte file resumed at 1,000 plus a new
     * 2,048-byte file gives 5,144.
     */
    public long getRemainingBytes() {
        long total = 0;
        if (pendingFiles != null) {
            for (Object obj : pendingFiles.entrySet()) {
                final Map.Entry entry = (Map.Entry)obj;
                final DownloadEntry de = (DownloadEntry)entry.getValue();
                total += de.size - de.downloaded;
            }
        }
        return total;
    }

    /**
     * Includes every pending entry, files already complete among them, because planning queues
     * every remote file.
     */
    public long getTotalBytes() {
        long total = 0;
        if (pendingFiles != null) {
            for (Object obj : pendingFiles.entrySet()) {
                final Map.Entry entry = (Map.Entry)obj;
                final DownloadEntry de = (DownloadEntry)entry.getValue();
                total += de.size;
            }
        }
        return total;
    }

    /**
     * The KB value last delivered through updateProgress.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Delegators of UI threads that can directly call Android UI methods.
     */
    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls this on the UI thread instead of onPostExecute, so the
        // callback gets either a cancellation or a result, not both.
        callback.onCancelled();
    }

    @Override
    protected void onPostExecute(final Object o) {
        notifyResult((Boolean)o);
    }

    @Override
    protected void onProgressUpdate(final Object[] params) {
        // Receives the Integer[] built in onProgress.
        updateProgress((Integer[])params);
    }

    public int getTotalKb() {
        return totalKb;
    }

    /**
     * 0 before the run, 1 during setup, 4 while waiting, 2 while fetching, 3 while verifying; the
     * last value stays after the run ends.
     */
    public int getPhase() {
        return phase;
    }

    /**
     * True from the start of waitForProcessing until stopRunning; a run with nothing to fetch
     * never sets it.
     */
    public boolean isRunning() {
        return running;
    }

    protected void notifyResult(final Boolean result) {
        // A non-null errorMessage makes the result false, so failure is reported even if upToDate
        // is set.
        if (result) {
            if (upToDate) {
                callback.onUpToDate();
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onFailure(errorMessage);
        }
    }

    protected void updateProgress(final Integer... values) {
        progress = values[0];
    }

    /**
     * Ends the wait within one poll interval. A call made before the wait begins has no effect,
     * because waitForProcessing sets looping to true on entry.
     */
    public void proceed() {
        looping = false;
    }

    /**
     * One entry of the saved list; localSize exists only in memory and comes from the file's
     * current length.
     */
    private class LocalFileRecord {
        String path = null;
        long originalSize = 0;
        long localSize = 0;
        String md5 = null;
        boolean essential = false;
        boolean completed = false;
    };

    /**
     * One data set item: inFileName is the path appended to baseUrl, and fileName is the local
     * name under subDir.
     */
    private class RemoteFileInfo {
        String inFileName = null;
        String fileName = null;
        long fileSize = 0;
        String md5 = null;
    };

    /**
     * Fetch work item; downloaded is the byte offset to resume from.
     */
    private class DownloadEntry {
        String relativePath = null;
        String fileName = null;
        long size = 0;
        long downloaded = 0;
    };

    /**
     * Implemented by the caller; every method is invoked from AsyncTask's UI-thread callbacks.
     */
    public interface DownloadCallback {
        void onCancelled();
        void onSuccess();
        void onFailure(final String message);
        void onUpToDate();
    }
};
