package jp.co.talrovo.vaanigemalib.downloader;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ui.LibException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This task fetches each file list given by a constructor method argument list,
 * which contains referred file info along with its MD5 value. According to the information, the task
 * checks existing files and removes outdated files or downloads lacked missing files.
 * This task writes a file ended with ".valib_meta" per downloaded file as temporary configuration.
 */
public class MetaDownloadTask extends AsyncTask implements FileDownloader.DownloadListener {

    /** Suffix for temporary meta files. */
    public static String    metaSuffix = "valib_meta";

    private Context         context = null;

    private MetaCallback    listener = null;

    /** Version code used to parse the file lists. */
    private int            versionCode = 0;

    /** Remote dir path. */
    private String         remoteDir = null;

    /**
     * Names of the file lists. Each is fetched, saved under localDir and processed in order.
     */
    private ArrayList fileNames = null;

    /** Local dir where files will be saved. */
    private String         localDir = null;

    /** Relative sub dir from local dir. */
    private String         subDir = null;

    private HashMap        remoteFiles   = null;

    private HashMap        pendingFiles  = null;

    /** Fetch engine. */
    private FileDownloader manager = null;

    /** The name of the file downloaded currently. */
    private String         currentFile = null;

    /** KB downloaded so far over all files. */
    private int            progress = 0;

    /** Total KB of files to download. */
    private int            totalKb = 0;

    /** Current task phase numeric code initialized by 1. */
    private int            phase = 0;

    /** Localized error message. */
    private String errorMessage = null;

    private boolean        active = false;

    private boolean        finished = false;

    /** Whether any list had files to fetch. */
    private boolean        fetched = false;

    /**
     * File list downloader's constructor.
     * @param ctx Master activity context.
     * @param ver Version code used to parse the file lists.
     * @param remoteDir Remote dir path of the file lists and files.
     * @param fileNames Name of files.
     * @param localDir Target file saved dir on local.
     * @param subDir Relative path to create on local dir.
     * @param listener Caller's notify processes to main UI thread.
     */
    public MetaDownloadTask(Context ctx, int ver, String remoteDir, ArrayList fileNames,
                            String localDir, String subDir, MetaCallback listener) {
        context = ctx.getApplicationContext();
        this.versionCode = ver;
        this.remoteDir = remoteDir;
        this.fileNames = fileNames;
        this.localDir = localDir;
        this.subDir = subDir;
        this.listener     = listener;
        if (subDir == null)  this.subDir = "";
        phase = 0;
        pendingFiles = new HashMap();
        manager = new FileDownloader();
    }

    /**
     * Hashes every pending file and compares it with the expected MD5 held in contentMD5. On the first
     * mismatch the file is deleted, errorMessage is set and the remaining files are left
     * unchecked. A match rewrites the meta file as completed.
     */
    private boolean verifyFiles(final String localDir)
            throws IOException, NoSuchAlgorithmException, JSONException {
        final MessageDigest digest = MessageDigest.getInstance("MD5");
        for (Object obj : pendingFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadMeta.DownloadConfig cfg = (DownloadMeta.DownloadConfig)entry.getValue();
            // fileName holds the path relative to localDir that planFiles stored.
            final String fileName = localDir + "/" + cfg.fileName;
            final InputStream is = new FileInputStream(fileName);
            final byte[] buf = new byte[4096];
            for ( ; ; ) {
                final int size = is.read(buf, 0, buf.length);
                if (size < 0)  break;
                digest.update(buf, 0, size);
            }
            is.close();
            String hex = app.ui.Util.digestToHex(digest);
            if (!cfg.contentMD5.equals(hex)) {
                errorMessage = "ファイルが破損しています！ (" + cfg.fileName + ")\n" +
                            "正: " + cfg.contentMD5 + "\n" +
                            "現: " + hex;
                app.ui.Util.deleteFile(localDir + "/" + cfg.fileName);
                return false;
            }
            final DownloadMeta.DownloadState state = new DownloadMeta.DownloadState();
            state.originalSize = cfg.originalSize;
            state.md5 = cfg.contentMD5;
            state.completed = true;
            writeMetaFile(cfg.fileName + "." + metaSuffix, state, localDir);
        }
        return true;
    }

    /**
     * Plan to download files which check, delete unverified files and then be put into
     * fetch list.
     */
    private void planFiles(final String localDir, final String subDir)
            throws IOException, JSONException {
        // All names are checked before any deletion, so one bad name aborts without touching
        // files.
        for (Object obj : remoteFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadMeta.FileEntry rf = (DownloadMeta.FileEntry)entry.getValue();
            if (!isInsideDir(localDir + "/" + subDir, localDir + "/" + subDir + "/" + rf.fileName)) {
                throw new IOException("不正なファイル名です。 (" + rf.fileName + ")");
            }
        }
        for (Object obj : remoteFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadMeta.FileEntry rf = (DownloadMeta.FileEntry)entry.getValue();
            final String path = subDir + "/" + rf.fileName;
            boolean restart = false;
            boolean todo = false;
            DownloadMeta.DownloadState state = null;
            // A file with a meta file of the same MD5 is skipped when completed and resumed
            // otherwise. A different MD5, a missing meta file or a missing file is fetched from
            // zero.
            if (app.ui.Util.fileExists(localDir + "/" + path)) {
                if (app.ui.Util.fileExists(localDir + "/" + path + "." + metaSuffix)) {
                    state = DownloadMeta.loadState(path, localDir);
                    if (state.md5.equals(rf.md5)) {
                        if (!state.completed) {
                            todo = true;
                        }
                    } else {
                        restart = true;
                        todo = true;
                    }
                } else {
                    restart = true;
                    todo = true;
                }
            } else {
                restart = true;
                todo = true;
            }
            if (todo) {
                final DownloadMeta.DownloadConfig cfg = new DownloadMeta.DownloadConfig();
                cfg.url = rf.inFileName;
                cfg.originalSize = rf.fileSize;
                // Resumes from the length of the loaded state.
                cfg.downloadedBytes = restart ? 0 : state.length;
                cfg.contentMD5 = rf.md5;
                cfg.fileName = path;
                // Only files needing work are queued, so completed files are neither fetched nor
                // verified, and an empty queue means up to date.
                pendingFiles.put(path, cfg);
                // Old data and meta are deleted before a restart so a stale file cannot be
                // resumed.
                if (restart) {
                    if (app.ui.Util.fileExists(localDir + "/" + path)) {
                        app.ui.Util.deleteFile(localDir + "/" + path);
                    }
                    if (app.ui.Util.fileExists(localDir + "/" + path + "." + metaSuffix)) {
                        app.ui.Util.deleteFile(localDir + "/" + path + "." + metaSuffix);
                    }
                }
                // The meta file is written as incomplete before fetching, so an interrupted run
                // resumes or restarts next time.
                state = new DownloadMeta.DownloadState();
                state.originalSize = rf.fileSize;
                state.md5 = rf.md5;
                state.completed = false;
                writeMetaFile(path + "." + metaSuffix, state, localDir);
            }
        }
    }

    /**
     * Same canonical-path containment rule as in DataSetDownloadTask: symbolic links and ".." are
     * resolved, and the dir itself does not count.
     */
    private static boolean isInsideDir(final String dir, final String path) throws IOException {
        final String base = new File(dir.equals("") ? "." : dir).getCanonicalPath();
        final String target = new File(path).getCanonicalPath();
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * path is relative to localDir. Any existing meta file is overwritten.
     */
    private static void writeMetaFile(final String path, final DownloadMeta.DownloadState state,
                                      final String localDir)
            throws IOException, JSONException {
        final JSONObject obj = new JSONObject();
        obj.put("original_size", state.originalSize);
        obj.put("md5", state.md5);
        obj.put("completed", state.completed);
        app.ui.Util.writeFile(localDir + "/" + path, obj.toString());
    }

    /**
     * Start downloading.
     */
    private void startDownload() throws LibException {
        // Same truncated KB sum as in DataSetDownloadTask, e.g. 1500 and 2047 bytes give 2 KB.
        final ArrayList items = new ArrayList();
        for (Object obj : pendingFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadMeta.DownloadConfig cfg = (DownloadMeta.DownloadConfig)entry.getValue();
            totalKb += (int)(cfg.originalSize / 1024);
        }
        for (Object obj : pendingFiles.entrySet()) {
            final Map.Entry entry = (Map.Entry)obj;
            final DownloadMeta.DownloadConfig cfg = (DownloadMeta.DownloadConfig)entry.getValue();
            final FileDownloader.DownloadItem item = manager.new DownloadItem();
            item.url = remoteDir + "/" + cfg.url;
            item.name = cfg.url;
            item.totalBytes = cfg.originalSize;
            item.doneBytes = cfg.downloadedBytes;
            item.filePath = localDir + "/" + cfg.fileName;
            items.add(item);
        }
        manager.downloadAll(context, items, this);
    }

    /**
     * Listener methods of manager class, which will be called on the worker thread.
     */
    @Override
    public void onProgress(final String name, final long progress) {
        currentFile = name;
        publishProgress(new Integer[]{(int)(progress / 1024)});
    }

    @Override
    public boolean isDownloadCancelled() {
        return isCancelled();
    }

    /**
     * Delegator methods of asynchronous task.
     */
    @Override
    protected Object doInBackground(final Object[] params) {
        return runTask();
    }

    /**
     * Each list resets remoteFiles and pendingFiles, then is fetched, saved, parsed, planned,
     * downloaded and verified. Cancellation is checked before every step and skips the rest.
     */
    protected Boolean runTask(final Void... params) {
        progress = 0;
        totalKb  = 0;
        errorMessage = null;
        phase    = 1;

        try {
            context.getSharedPreferences("VAMarketPref", Context.MODE_PRIVATE);
            for (Object obj : fileNames) {
                final String fileName = (String)obj;
                remoteFiles   = null;
                pendingFiles = new HashMap();
                phase    = 1;
                // Download file list from the specified target location.
                String fileList = null;
                if (!isCancelled()) {
                    fileList = manager.downloadText(context, remoteDir + "/" + fileName,
                            fileName, null);
                }
                if (!isCancelled()) {
                    // Keeps a local copy of the list under the same name.
                    app.ui.Util.writeFile(localDir + "/" + fileName, fileList);
                }
                if (!isCancelled()) {
                    remoteFiles = DownloadMeta.parseFileEntries(fileList, versionCode);
                }
                if (!isCancelled()) {
                    planFiles(localDir, subDir);
                    fetched |= !pendingFiles.isEmpty();
                }
                if (!isCancelled()) {
                    phase = 2;
                    startDownload();
                }
                if (!isCancelled()) {
                    phase = 3;
                    verifyFiles(localDir);
                }
            }
        } catch (LibException e) {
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

    public int getProgress() {
        return progress;
    }

    public int getTotalKb() {
        return totalKb;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Up to date only when no list had files to fetch.
     */
    protected void notifyResult(final Boolean result) {
        if (result) {
            if (!fetched) {
                listener.onUpToDate();
            } else {
                listener.onSuccess();
            }
        } else {
            listener.onFailure(errorMessage);
        }
    }

    /**
     * Delegators of UI threads that can directly call Android UI methods.
     */
    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the UI thread in place of onPostExecute once cancelled.
        listener.onCancelled();
    }

    @Override
    protected void onPostExecute(final Object o) {
        notifyResult((Boolean)o);
    }

    @Override
    protected void onProgressUpdate(final Object[] params) {
        updateProgress((Integer[])params);
    }

    protected void updateProgress(final Integer... values) {
        progress = values[0];
    }

    public interface MetaCallback {
        void onCancelled();
        void onSuccess();
        void onFailure(final String message);
        void onUpToDate();
    }
}
