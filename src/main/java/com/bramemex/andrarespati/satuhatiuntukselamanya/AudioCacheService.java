/*
 * Keeps an in-memory audio cache map for one active cache file and runs the work around it:
 * downloading entries, deleting cached files, and loading and saving the map through separate
 * Android services. Requests arrive as start Intents in onStartCommand or as direct calls on the
 * bound instance. Results come back as local broadcasts that the four inner receivers apply to the
 * map, and are then passed on to listeners as AudioCache broadcasts. Only one save and one load
 * run at a time: savingFile and loadingFile hold the file in flight, and a load asked for during a
 * save waits in pendingLoadFile. Maps are also kept in a static registry keyed by cache file name,
 * so other components can reach them by name. While downloads run, a foreground notification is
 * shown. The activeDownloads counter decides when it is removed, and the cache is saved if it
 * changed.
 */
package com.bramemex.andrarespati.satuhatiuntukselamanya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder that wraps this instance, so they can call the AudioCacheApi
 * methods directly instead of sending start Intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Action names that onStartCommand compares against the action of each start Intent.
     */
    private static final String ACTION_START = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.action.DELETE";
    /**
     * Extra keys shared with the downloader, saver, loader and updater services, so both sides
     * must use the same strings.
     */
    private static final String EXTRA_FILE = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FILE";
    private static final String EXTRA_FILENAME = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.FROM_URI";
    /**
     * This extra stamps each download with the cache file that was active when it started, so
     * replies can be matched against currentFile after a switch.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_OVERWRITE = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.bramemex.andrarespati.satuhatiuntukselamanya.extra.AUTOPLAY_INTENT";
    /**
     * Channel used by the download notification. onCreate creates it on API 26 and later, and
     * getNotificationBuilder refers to it.
     */
    private static final String AUDIO_DOWNLOAD_CHANNEL_ID = "audio_cache";

    /**
     * Static, so entries outlive any one service instance. It is created on the first putCacheMap
     * call and stays null until then, which getCacheMap treats as no map.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Name of the active cache file. It is "" until switchCache sets it. Saves and loads use it
     * when a request names no file, and downloads are stamped with it.
     */
    String currentFile = "";
    /**
     * Name of the save or load in flight. "" or null means none. onCreate and onDestroy reset both
     * to "", and the receivers compare each reply's file name against them.
     */
    private String savingFile, loadingFile;
    /**
     * Dirty tracking: unsaved changes exist only while lastChangeTime is greater than
     * lastSaveTime. Both start at 0, so a fresh instance counts as unchanged until its first
     * status change. When SAVED arrives, lastSaveTime is set to the time that save started,
     * so a change made while it ran still counts as unsaved.
     */
    private long lastChangeTime, lastSaveTime;

    /**
     * Built once and reused, so progress updates change the same builder instead of creating a new
     * notification each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Incremented by each showForegroundNotification call and decremented by each finished,
     * cancelled or failed download that this instance was tracking. It is clamped at 0. Reaching 0
     * triggers the save and removes the notification.
     */
    private int activeDownloads;
    /**
     * Set of download URIs in flight. Receivers set it back to null after the last removal, and
     * addDownloading creates it again as needed, so null means empty.
     */
    private Set<String> downloadingUris;

    /**
     * Only one deferred load is held. A second request made during the same save replaces the
     * first.
     */
    private String pendingLoadFile = "";

    /**
     * These are registered in onCreate and unregistered in onDestroy. A non-null field means its
     * receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reports file deletions made by the map itself: a DELETED broadcast on success, or an ERROR
     * broadcast carrying the path on failure.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String fileName, String path, boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorFor(fileName,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at construction with defaultCacheSize(). onCreate attaches statusListener to it, and
     * switchCache or a merge-load may replace it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);

    /**
     * Optional extra listener. When non-null, each status change is passed to it after the
     * broadcast.
     */
    private StatusListener callback;
    /**
     * Every status change on the active map updates lastChangeTime, so any status change marks the
     * cache as needing a save.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, status);
            if (callback != null)
                callback.onStatusChanged(fileName, status);
        }
    };

    /**
     * The status travels as its enum name, under an extra separate from the file name.
     */
    private void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.STATUS", status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The saver intent carries only the file name and its start time, so the map is first put
     * into the static registry under that name. A second save of the same file is not started
     * while savingFile still holds it. ContextCompat uses startForegroundService on API 26 and
     * later.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMap != null && !fileName.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            saverIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TIMESTAMP", System.currentTimeMillis());
            // savingFile is set before the service starts. startLoad reads it to defer loads, and
            // the saver receiver matches replies against it.
            savingFile = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Public and static, so it works without a service instance. A null map removes the entry for
     * that name instead of storing null.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into private preferences named after
     * this class. For example, "old.cache" gives the key "notfound_old.cache". apply() writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the active map under the given name, which need not be currentFile. An empty name, or
     * a name already being saved, starts nothing.
     */
    final void startSave(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * These delegates do nothing once onDestroy has set cacheMap to null.
     */
    public final void updateProgress(String uri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(uri, progress);
    }

    public final void updateItem(String uri, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgressAndStatus(uri, progress, status);
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(uri, status);
    }

    /**
     * Being a set, adding a URI that is already present changes nothing.
     */
    private void addDownloading(String fromUri) {
        if (downloadingUris == null)
            downloadingUris = new ArraySet<>();
        downloadingUris.add(fromUri);
    }

    /**
     * Every map this service creates uses this same size.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * One notification id is used, so repeated calls replace the same foreground notification
     * while the counter rises once per download.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent by download() when the file is already present and no download starts.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DOWNLOADED and DELETED carry the source under FROM_URI and the local file under TO_PATH. For
     * deletions reported by the map listener, the file name goes in the FROM_URI slot.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file and no message. broadcastErrorFor adds both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fileName, String errorString) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ERROR_MESSAGE", errorString);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Does nothing unless a status changed after the start of the last save that succeeded.
     * startSaver also returns early when currentFile is still "".
     */
    private void saveIfChanged() {
        if (!hasChangedSinceSave())
            return;
        startSaver(currentFile, cacheMap);
    }

    /**
     * Switches the active cache. If no cache is registered under the given
     * name, a new empty cache is created and loading it from file is started.
     *
     * @param cacheFileName the name of the new active cache
     * @param transfer whether the entries of the previous cache are merged into the found one
     */
    final void switchCache(String cacheFileName, boolean transfer) {
        AudioCacheMap newCacheMap = getCacheMap(cacheFileName);
        if (newCacheMap == null) {
            // On this path the transfer flag is ignored and the previous map's entries are not
            // copied. When the loader reports LOADED for this file, switchCache runs again with
            // transfer set and finds the registered map.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(cacheFileName, cacheMap);
            startLoad(cacheFileName);
        } else {
            // Listeners are attached again, so changes on the found map are broadcast and mark the
            // cache as changed, like changes on the map it replaces.
            newCacheMap.mapListener = mapListener;
            newCacheMap.statusListener = statusListener;
            // Comparing identities keeps a map from being merged into itself when the target cache
            // is already the active one.
            if (transfer && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // currentFile changes on both paths, even while a load for the new file is still running.
        currentFile = cacheFileName;
    }

    /**
     * Starts loading the cache from the specified file through the
     * AudioCacheLoader service.
     *
     * @param fileName the name of the file to load
     */
    final void startLoad(String fileName) {
        // A load of the file already being loaded is not started again. A load asked for while a
        // save runs waits in pendingLoadFile. Starting the deferred file clears pendingLoadFile.
        if (fileName == null || fileName.length() <= 0) return;
        // Because savingFile is set to "" and not null, the length check is needed to treat "no
        // save running" correctly.
        if (savingFile != null && savingFile.length() > 0) {
            pendingLoadFile = fileName;
            return;
        }
        if (!fileName.equals(loadingFile)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFile = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Applies the loader's replies. A reply changes state only when it names the active file or
     * the load in flight, or when it carries the merge-and-delete flag. Other replies are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();
            if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.LOADED".equals(intentType)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    // Merge-and-delete load: the map loaded for another file takes in the active
                    // map's entries and becomes the active map. Its file is then deleted and its
                    // name dropped from the registry. For example, with currentFile "main" and
                    // file "old", the "old" map takes in "main", is registered as "main", and
                    // "old" is deleted.
                    if (intent.getBooleanExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // The guard keeps the active cache's own file and registry entry from
                        // being deleted. It also requires the loader to have registered the map.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(file);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null)
                                        map.merge(cacheMap);
                                    cacheMap = map;
                                    // The merged map is registered under the active name, so
                                    // lookups and the next save of currentFile find it.
                                    putCacheMap(currentFile, cacheMap);
                                }
                                File path = getFileStreamPath(file);
                                String absolutePath = path.getAbsolutePath();
                                // Deletion runs asynchronously and its result is ignored. A
                                // missing file is skipped.
                                if (path.exists())
                                    new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean success) {
                                                // do nothing
                                            }
                                        }).execute(absolutePath);

                                // Records that the merged file no longer exists. The
                                // FILE_NOT_FOUND branch below sets the same flag.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);
                                success = true;
                            }
                        }
                        // On failure nothing is broadcast, and loadingFile is left as it was.
                        if (success) {
                            // The merge counts as a change, so the next saveIfChanged writes the
                            // combined entries to the active file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            return;
                        }
                    } else if (file.equals(currentFile)) {
                        switchCache(file, true);
                        if (file.equals(pendingLoadFile))
                            pendingLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.CANCELLED".equals(intentType)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentType)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(
                        AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.ERROR".equals(intentType)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies the saver's replies. Each final reply for savingFile clears it and then starts any
     * deferred load. Replies for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();
            if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.SAVED".equals(intentType)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // The saver sends back the timestamp from startSaver. For example, a save
                    // starts at 1000, a change happens at 1500 and SAVED arrives at 2000:
                    // lastSaveTime becomes 1000, which is below 1500, so the cache stays changed.
                    // If the extra is missing, the current time is used.
                    lastSaveTime = intent.getLongExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TIMESTAMP", System.currentTimeMillis());
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(outIntent);
                    // savingFile must be cleared before startLoad, because startLoad defers again
                    // while savingFile is non-empty.
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        // Cleared even when startLoad skipped the file because that same file was
                        // already loading.
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.CANCELLED".equals(intentType)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.ERROR".equals(intentType)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Built on the application context for the download channel. It is ongoing and alerts only
     * once, so progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), AUDIO_DOWNLOAD_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkUtils gets the application context here, before download() and deleteCached()
        // call NetworkUtils.isConnected().
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel downloadChannel =
                new NotificationChannel(
                    AUDIO_DOWNLOAD_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            downloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadChannel.setShowBadge(false);
            downloadChannel.enableLights(false);
            downloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadChannel);
        }
        // The field initializer normally provides a map already. This replaces it only if it is
        // missing or is the EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), mapListener);
        }
        cacheMap.statusListener = statusListener;


        // Each filter adds CATEGORY_DEFAULT, matching the category that the broadcasts sent within
        // this app add.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // savingFile becomes "" once its receiver is registered, so the checks in
                // startLoad and the equality tests in the receivers see "no save running".
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // loadingFile is likewise reset once loader replies can be received.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Dispatches on the start Intent's action. START and SET_ITEM match but do nothing.
     * START_NOT_STICKY means the system does not recreate the service just to redeliver a missing
     * command after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {}
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty or missing name falls back to the active cache.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                && currentFile != null
                && currentFile.length() > 0)
                fileName = currentFile;
            boolean ifChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED the save is skipped when nothing has changed since the start
            // of the last save that replied SAVED.
            if (!ifChanged || hasChangedSinceSave())
                startSave(fileName);
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            // As with saving, an empty or missing name loads the active cache, or passes null on
            // to startLoad when no cache is active.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                && currentFile != null
                && currentFile.length() > 0)
                fileName = currentFile;
            startLoad(fileName);
        }
        else if(action.equals(ACTION_SET_ITEM)) {}
        else if(action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);

            boolean alwaysOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The optional PendingIntent is passed to the downloader together with the autoplay
            // flag.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(uri, alwaysOverwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies that arrive later cannot touch state that
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the final saveIfChanged start even while an earlier
            // save is still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver puts the map into the static registry, so it outlives this instance while the
        // saver service writes it.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached so the map, which may still be used through the registry, no
            // longer calls into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Checks only what this instance recorded. Downloads reported by the downloader are added too,
     * through the DOWNLOADING broadcast.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingUris != null && fromUri != null && downloadingUris.contains(fromUri);
    }

    /**
     * Returns true when the URI is already downloading, a download was started, or the file is
     * already cached. Returns false when there is no map, the URI is empty, or there is no
     * connection. A download starts when overwrite is asked for, the entry is not in the cache, or
     * its file is missing from disk.
     */
    public final boolean download(String fromUri, boolean alwaysOverwrite,
        boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap == null) {
            return false;
        } else if (fromUri != null && fromUri.length() > 0) {
            if (alwaysOverwrite || !cacheMap.isInCache(fromUri)
                || !new File(cacheMap.getPath(fromUri)).exists()) {
                if (NetworkUtils.isConnected()) {
                    // Marking the entry QUEUED goes through statusListener, so it is broadcast and
                    // marks the cache as changed before the downloader starts.
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // The cache directory is created before a file name is picked inside it.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The new name is recorded first, so the getPath call for TO_PATH below
                    // returns the path for it.
                    String path = cacheMap.newFileName(fromUri);
                    cacheMap.setFileName(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // The active cache name is stamped on the request, so replies can tell whether
                    // they still belong to currentFile.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    downloadIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    // The downloader always gets OVERWRITE false. alwaysOverwrite only decides
                    // here whether a download starts.
                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    // The shared builder may still hold text from an earlier download, so the
                    // content text is reset before it is shown.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // The service goes to the foreground before the download service starts, which
                    // also counts this download in activeDownloads.
                    showForegroundNotification(notification);
                    startService(downloadIntent);
                } else {
                    return false;
                }
            } else {
                // The file is already present, so no download is recorded and no foreground
                // notification is shown.
                String path = cacheMap.getPath(fromUri);
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        } else {
            return false; // can't download null url
        }
        // Only reached after a download was actually started.
        addDownloading(fromUri);
        return true;
    }

    /**
     * Returns true when a deletion started or the entry was cleared. Also returns true for an
     * in-cache entry with an empty path, where nothing changes. Returns false with no map, an
     * empty URI, no connection, or an entry not in the cache.
     */
    public final boolean deleteCached(final String fileUri) {
        if (cacheMap == null) {
            return false;
        } else if (fileUri != null && fileUri.length() > 0 && NetworkUtils.isConnected()) {
            if (cacheMap.isInCache(fileUri)) {
                final String path = cacheMap.getPath(fileUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback works on the map the delete started from, even if cacheMap
                        // is switched before the asynchronous delete finishes.
                        final AudioCacheMap map = cacheMap;
                        new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        map.setInCache(fileUri, false);
                                        map.setStatus(fileUri,
                                            CacheItem.Status.READY);
                                        broadcastDeleted(fileUri, path);
                                    } else {
                                        broadcastErrorFor(fileUri,
                                            getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            }).execute(path);
                    } else {
                        // The file is already gone, so the entry is cleared at once without a
                        // DELETED broadcast.
                        cacheMap.setInCache(fileUri, false);
                        cacheMap.setStatus(fileUri, CacheItem.Status.READY);
                    }
                }
            } else {
                return false;
            }
        } else {
            return false; // empty uri or no connection
        }
        return true;
    }

    /**
     * Once onDestroy has set cacheMap to null, these queries return empty results instead of
     * failing.
     */
    public final CacheItem getItem(String fileUri) {
        return cacheMap != null
            ? cacheMap.getItem(fileUri)
            : CacheItem.empty();
    }

    public final boolean isTracked(String fileUri) {
        return cacheMap != null && cacheMap.isTracked(fileUri);
    }

    public final boolean isInCache(String fileUri) {
        return cacheMap != null && cacheMap.isInCache(fileUri);
    }

    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Same as download() with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Sets only the map's in-cache flag. The file on disk is not touched.
     */
    public final void setFlag(String uri, boolean flag) {
        if (cacheMap == null) {
            return;
        }
        cacheMap.setInCache(uri, flag);
    }

    /**
     * Keeps what follows the last separator. A backslash is searched for only when there is no
     * forward slash. For example, "/data/x/song.mp3" gives "song.mp3", "C:\a\b.mp3" gives "b.mp3",
     * "name" is returned unchanged, and null gives "".
     */
    static String fileNameFromPath(String path) {
        if (path == null) return "";
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0)
            slashIndex = path.lastIndexOf('\\');
        if (slashIndex >= 0)
            path = path.substring(slashIndex + 1);
        return path;
    }

    /**
     * Handles replies from the updater service, which records downloads for cache files other than
     * the active one. Bookkeeping happens only for URIs this instance counted as downloading.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentType = intent.getAction();
            if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.SAVED".equals(intentType)) {
                String fromUri = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled autoplay PendingIntent is ignored, and the
                                // downloaded broadcast still follows.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is lowered only for downloads this instance counted, so
                        // downloads counted elsewhere do not end the foreground state early.
                        activeDownloads--;
                        // When the last download ends, the active cache is saved if it changed and
                        // the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.CANCELLED".equals(intentType)) {
                String fromUri = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.broadcast.ERROR".equals(intentType)) {
                String fromUri = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        if (downloadingUris != null) {
                            downloadingUris.remove(fromUri);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the downloader's replies. active is true when the download was stamped with
     * currentFile. A reply changes the active map when it is active or when its key is tracked in
     * that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean active = audioFilename != null && audioFilename.equals(currentFile);

            if ("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // cacheMap is used without a null check because onDestroy unregisters this
                    // receiver before setting cacheMap to null.
                    if (active || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH");
                        // Also records downloads not started through download(), so their end is
                        // handled by the bookkeeping below.
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addDownloading(key);
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_FROM_URI, key);
                        outIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            if ("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (active || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH");
                        // The in-cache flag is set before the DOWNLOADED status change is
                        // broadcast through statusListener.
                        cacheMap.setInCache(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean doAutoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Computed before the URI is removed, because isDownloading returns false
                        // afterwards.
                        boolean wasDownloading = active || AudioCacheService.this.isDownloading(key);
                        if (downloadingUris != null) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty())
                                downloadingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the key is tracked in the active map. The updater is
                    // started only when the cache name, key and path are all non-empty.
                    if (!active) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH");
                        if (audioFilename != null && audioFilename.length() > 0
                            && key != null && key.length() > 0
                            && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent(
                                "com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            // Copying the downloader's extras carries the autoplay flag and
                            // PendingIntent with the update request.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioFilename);
                            updaterIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.KEY", key);
                            updaterIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (active || cacheMap.isTracked(key)) {
                        // Both values default to 0 when missing.
                        long progress = intent.getLongExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TOTAL_BYTES", 0);
                        String localPath = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.TO_PATH");
                        // Only the file name part of the local path is shown as the notification
                        // text.
                        String filePart = fileNameFromPath(localPath);

                        Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // The foreground id is reused, so this updates the existing download
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (active || cacheMap.isTracked(key)) {
                        // The CANCELLED status is broadcast through statusListener. The counter
                        // changes only for active or tracked downloads.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (active || AudioCacheService.this.isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bramemex.andrarespati.satuhatiuntukselamanya.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (active || cacheMap.isTracked(key)) {
                        // The downloader's message is passed on with the key as the file. Without
                        // a message, a generic error is sent instead.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorString = intent.getStringExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ERROR_MESSAGE");
                        if (errorString != null && errorString.length() > 0) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.bramemex.andrarespati.satuhatiuntukselamanya.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.bramemex.andrarespati.satuhatiuntukselamanya.extra.ERROR_MESSAGE", errorString);
                            outIntent.putExtra(EXTRA_FILE, key);
                            broadcastManager.sendBroadcast(outIntent);
                        } else
                            broadcastError();

                        if (active || AudioCacheService.this.isDownloading(key)) {
                            if (downloadingUris != null) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty())
                                    downloadingUris = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
