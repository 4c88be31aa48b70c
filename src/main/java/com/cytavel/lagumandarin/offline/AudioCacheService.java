/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by their source URI, tied to a named cache
 * file, and coordinates the helper services that download audio and load, save and update cache
 * files. Requests arrive as start intents or as direct calls through the binder. Each helper is
 * started with an intent and reports back with a local broadcast to one of four receivers, which
 * are registered in onCreate and unregistered in onDestroy; these receivers update the map and
 * re-broadcast AudioCache events. A static registry, shared by the whole process, holds maps by
 * file name so that a map outlives a switch to another file. Downloads run under a foreground
 * notification counted by activeDownloads, and changed state is saved when the last download ends,
 * when the service is destroyed, and on SAVE_CACHE requests and file switches.
 */
package com.cytavel.lagumandarin.offline;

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
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cytavel.lagumandarin.offline.AudioCacheMap.DeleteListener;
import com.cytavel.lagumandarin.offline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingInfoHolder
{
	/**
	 * Capacity argument passed to every AudioCacheMap this service creates: in the cache field
	 * initializer, in onCreate and in switchCache.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	/**
	 * Each bind gets a new ServiceBinder constructed with this service, so bound clients can call
	 * the public methods below directly instead of sending start intents.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any receiver is registered and before cacheStatusListener can fire,
		// because both of them send through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Set before any download or delete request can reach CachePolicy.canDownload().
		CachePolicy.setContext(getApplicationContext());
		notificationManager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification needs an existing channel. The "audio_cache" id here must
		// match the one used by getNotificationBuilder. The channel is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new
				NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility
				(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer has already built a map, so this only replaces one that is null or
		// is the EMPTY sentinel.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new
				AudioCacheMap(getDefaultCacheSize(),
					deleteListener);
		}
		// The listener is attached on every create so that status changes stamp lastChangeTime and
		// are re-broadcast. The map from the field initializer gets no listener until this point.
		cache.statusListener = cacheStatusListener;
		// Each receiver is created only while its field is null, so a second onCreate cannot
		// register it twice. onDestroy sets the fields back to null.
		if (downloaderReceiver == null)
		{
			IntentFilter downloadFileFilter = new
				IntentFilter("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.DOWNLOADED");
			downloadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.DOWNLOADING");
			downloadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.PROGRESS");
			downloadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.CANCELLED");
			downloadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.ERROR");
			downloadFileFilter.addCategory
				(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver,
					downloadFileFilter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter saveFileFilter = new
				IntentFilter("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.SAVED");
			saveFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.CANCELLED");
			saveFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.ERROR");
			saveFileFilter.addCategory
				(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver,
					saveFileFilter);
				// With no save in progress, startSaver's duplicate check matches nothing.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter loadFileFilter = new
				IntentFilter("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.LOADED");
			loadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.CANCELLED");
			loadFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.ERROR");
			loadFileFilter.addCategory
				(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver,
					loadFileFilter);
				// With no load in progress, loadFile accepts any non-empty name.
				loadingFileName = "";
			}
		}
		// A separate filter for AudioCacheUpdater results. These arrive when a download that
		// belongs to another cache file has been written into that file.
		if (updaterReceiver == null)
		{
			IntentFilter saveFileFilter = new
				IntentFilter("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.SAVED");
			saveFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.CANCELLED");
			saveFileFilter.addAction
				("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.ERROR");
			saveFileFilter.addCategory
				(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver,
					saveFileFilter);
			}
		}
	}
	/**
	 * The receivers are unregistered before saveIfChanged runs. The saver is still started, but
	 * this instance no longer hears its SAVED broadcast.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map can stay reachable from cacheRegistry after this service is gone. Clearing its
		// listeners stops it from calling back into a destroyed service.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	/**
	 * Dispatches on the intent action. START and SET_ITEM only bring the service up. SAVE_CACHE
	 * and LOAD_CACHE fall back to currentFileName when the FILENAME extra is missing or empty. For
	 * example, with currentFileName "lessons" and no extra, "lessons" is the file saved or loaded.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.
				getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
			if ((fileName == null ||
					fileName.length() == 0) &&
				currentFileName != null &&
				currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped unless a status change or load has
			// happened since the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra
				("com.cytavel.lagumandarin.offline.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave())
			{
				saveCacheFile(fileName);
			}
		}
		else if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.
				getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
			if ((fileName == null ||
					fileName.length() == 0) &&
				currentFileName != null &&
				currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.SET_ITEM"))
		{
			
		}
		else if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.
				getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
			boolean overwrite = intent.
				getBooleanExtra("com.cytavel.lagumandarin.offline.extra.OVERWRITE",
					false);
			boolean autoplay = intent.
				getBooleanExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY",
					false);
			PendingIntent autoplayIntent =
				intent.getParcelableExtra
				("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite,
				autoplay, autoplayIntent);
		}
		else if (action.equals("com.cytavel.lagumandarin.offline.AudioCache.action.DELETE"))
		{
			String fromUri = intent.
				getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// If the process is killed, the system does not recreate the service until another start
		// request arrives.
		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	/**
	 * Returning true makes the system call onRebind on later binds instead of onBind. onRebind is
	 * not overridden here.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	/**
	 * Both lookups answer false when there is no map, which is the case after onDestroy.
	 */
	public final boolean isItemCached(String key)
	{
		if (cache != null)
			return cache.isCached(key);
		return false;
	}
	public final boolean isItemAvailable(String key)
	{
		if (cache != null)
			return cache.isAvailable(key);
		return false;
	}
	/**
	 * Shorthand for a download that keeps an existing file and does not autoplay.
	 */
	public final boolean downloadFile(String key)
	{
		return download(key, false, false, null);
	}
	/**
	 * Returns true only when a map exists, the key is non-empty, CachePolicy.canDownload() allows
	 * it and the key is cached. When the file exists it is removed asynchronously, and the map is
	 * updated and DELETED broadcast only when the delete succeeds. A file already missing from
	 * disk is just marked not downloaded and READY, with no broadcast. An empty stored path still
	 * returns true without changing anything.
	 */
	public final boolean deleteCached(String key)
	{
		if (cache != null && key != null &&
			key.length() > 0)
		{
			if (CachePolicy.canDownload() &&
				cache.isCached(key))
			{
				final String path = cache.getFilePath(key);
				final String fileName = key;
				if (path != null && path.length() > 0)
				{
					File existingFile = new File(path);
					if (existingFile.exists())
					{
						// Delete the file
						FileDeleteTask task = new
							FileDeleteTask(new
								FileDeleteTask.DeleteResultListener()
							{
								@Override
								public void onDeleted(boolean deleted)
								{
									if (deleted)
									{
										// Update the cache
										cache.setDownloaded(fileName, false);
										cache.setState(fileName,
											CacheState.READY);
										broadcastDeleted(fileName, path);
									}
									else
									{
										// Error - unable to delete file
										broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
						task.execute(path);
					}
					else
					{
						// Update the cache
						cache.setDownloaded(fileName, false);
						cache.setState(fileName,
							CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}
	/**
	 * Behaves as follows when a map exists. The same name does nothing. With no current name, the
	 * switch merges, so entries gathered before any file was chosen carry into it. Otherwise the
	 * current map is saved under its own name first and the switch does not merge. For example, ""
	 * then "a" merges into "a"; "a" then "b" saves "a" and starts "b" from its own contents.
	 */
	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals(currentFileName))
				{
					return;
				}
				if (currentFileName == null ||
					currentFileName.length() <= 0)
				{
					switchCache(fileName, true);
					return;
				}
				saveCurrent();
			}
			switchCache(fileName, false);
		}
	}
	public final String getCacheDirectory()
	{
		if (cache != null)
			return cache.getDirectory();
		return "";
	}
	/**
	 * Without a map, callers get CacheItem.empty() rather than null, and the other getters return
	 * "".
	 */
	public final CacheItem getItem(String fileName)
	{
		if (cache != null)
			return cache.getItem(fileName);
		return CacheItem.empty();
	}
	public final String getItemFileName(String fileName)
	{
		if (cache != null)
			return cache.getFileName(fileName);
		return "";
	}
	public final String getItemFilePath(String fileName)
	{
		if (cache != null)
			return cache.getFilePath(fileName);
		return "";
	}
	/**
	 * The setters below silently do nothing when no map exists.
	 */
	public final void setItemState
		(String fileName, CacheState state)
	{
		if (cache != null)
			cache.setState(fileName, state);
	}
	public final void setItemSavedPositionAndState
		(String fileName, int value, CacheState state)
	{
		if (cache != null)
			cache.setSavedPositionAndState(fileName, value, state);
	}
	public final void setItemSavedPosition(String fileName, int value)
	{
		if (cache != null)
			cache.setSavedPosition(fileName, value);
	}
	public final void setItemDownloaded(String fileName, boolean value)
	{
		if (cache != null)
			cache.setDownloaded(fileName, value);
	}
	/**
	 * Returns true if a download is already pending, the file is already on disk, or a new
	 * download was started. It returns false when there is no map, the name is empty, or
	 * CachePolicy.canDownload() refuses. The downloader is always sent OVERWRITE false; overWrite
	 * only decides whether the existing-file shortcut is skipped.
	 */
	public final boolean download(String fileName, boolean overWrite,
		boolean autoplay, PendingIntent intent)
	{
		if (isPendingDownload
			(fileName))
			return true;
		if (cache != null && fileName != null && fileName.length() > 0)
		{
			// A cached entry whose file has vanished from disk falls through and is downloaded
			// again.
			if (!overWrite &&
				cache.isCached(fileName))
			{
				String filePath = cache.getFilePath(fileName);
				File existingFile = new File(filePath);
				if (existingFile.exists())
				{
					cache.setState(fileName, CacheState.READY);
					// This early return never enters the foreground, so activeDownloads stays
					// unchanged.
					broadcastAlreadyInCache(fileName,
						filePath);
					return true;
				}
			}
			boolean connected =
				CachePolicy.canDownload();
			if (connected)
			{
				// Each download started enters the foreground with the shared notification and
				// raises activeDownloads. The receivers lower it on completion, cancel or error,
				// and leave the foreground when it reaches zero.
				startForegroundNotification
					(getNotificationBuilder().
						setContentText("").build());
				// Update the cache
				cache.setState(fileName,
					CacheState.QUEUED);
				// Make sure the path to the file exists.
				File d = new File(cache.getDirectory());
				// The mkdirs result is ignored; the call is harmless when the directory already
				// exists.
				d.mkdirs();
				// The temp path is stored on the item before the downloader starts, so the map
				// records it even if the service stops mid-download.
				String tempPath = cache.getTempPath(fileName);
				cache.setTempPath(fileName, tempPath);
				Intent fileDownloader = new Intent
					(this, FileDownloader.class);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.FROM_URI",
						fileName);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.TO_PATH",
						cache.getFilePath(fileName));
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.ACCEPT_HEADER",
						"audio/*");
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.AUTOPLAY",
						autoplay);
				// Records which cache file was current when the download began. The receivers
				// compare it with currentFileName to decide which map the result belongs to.
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.AUDIO_CACHE_FILENAME",
						currentFileName);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.TIMESTAMP",
						System.currentTimeMillis());
				if (intent != null)
					fileDownloader.putExtra
						("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT",
							intent);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.OVERWRITE",
						false);
				ArrayList<String> unacceptableTypes
					= new ArrayList<String>();
				// Downloads reported with an HTML type are listed as unacceptable to the
				// downloader.
				unacceptableTypes.add("text/html");
				fileDownloader.putStringArrayListExtra
					("com.cytavel.lagumandarin.offline.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableTypes);
				startService(fileDownloader);
				// The name is marked pending only after the downloader has been started. The
				// isPendingDownload check at the top is what stops a second call from starting it
				// again.
				addPendingDownload(fileName);
				return true;
			}
		}
		return false;
	}
	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. It asks FileDownloader to cancel and does
	 * not touch pendingDownloads or activeDownloads itself; that happens when the CANCELLED
	 * broadcast arrives in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key)
	{
		if (cache != null && key != null &&
			key.length() > 0)
		{
			CacheState state =
				cache.getState(key);
			if (state == CacheState.QUEUED ||
				state == CacheState.DOWNLOADING)
			{
				Intent fileDownloader = new Intent
					("com.cytavel.lagumandarin.offline.FileDownloader.action.CANCEL",
						null, getApplicationContext(),
					FileDownloader.class);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.FROM_URI",
						key);
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.TIMESTAMP",
						System.currentTimeMillis());
				fileDownloader.putExtra
					("com.cytavel.lagumandarin.offline.extra.AUDIO_CACHE_FILENAME",
						currentFileName);
				startService(fileDownloader);
			}
		}
	}
	/**
	 * Starts the saver for the current file only when the last recorded change is newer than the
	 * last confirmed save.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()
			)
		{
			System.currentTimeMillis();
			startSaver(currentFileName,
				cache);
		}
	}
	/**
	 * Asks the loader to read another cache file and fold it into the current one. Files
	 * previously marked not found in preferences are skipped, and so is the current file. The load
	 * does not set loadingFileName, so it never blocks a normal loadFile. The outcome is handled
	 * in the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String path)
	{
		// do not merge and delete the current file
		if (path.length() > 0 &&
			!isNotFound(this, path)
			&& !path.equals(currentFileName
				))
		{
			Intent loadFile = new Intent
				(this, AudioCacheLoader.class);
			loadFile.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", path);
			loadFile.putExtra
				("com.cytavel.lagumandarin.offline.extra.MERGE_AND_DELETE", true);
				startService(loadFile);
		}
	}
	/**
	 * Only one load of a given name runs at a time. loadingFileName stays set until the loader's
	 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result for the current file clears it. A request
	 * for the name already loading is ignored.
	 */
	final void loadFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0 &&
			!fileName.equals(loadingFileName))
		{
			Intent loadFile = new Intent
				(this, AudioCacheLoader.class);
			loadFile.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", fileName);
			loadingFileName = fileName;
				startService(loadFile);
			if (fileName.equals(pendingLoadFileName))
			{
				pendingLoadFileName = "";
			}
		}
	}
	/**
	 * With no map registered under fileName, a new one is registered, made current and filled
	 * by an asynchronous load. Its LOADED broadcast calls this again, which then finds the
	 * registered map. With merge set, the current entries are copied into the new map, or into an
	 * existing registered map; this is skipped when that map is already current.
	 */
	private void switchCache(String fileName, boolean merge)
	{
		AudioCacheMap newCache =
			getCache(fileName);
		if (newCache == null)
		{
			// The outgoing map is kept so that its entries can be merged into the fresh one.
			AudioCacheMap gathered = cache;
			cache = new AudioCacheMap
				(getDefaultCacheSize(),
					deleteListener);
			if (merge && gathered != null)
				cache.merge(gathered);
			cache.statusListener = cacheStatusListener;
			// The map is registered before loading starts, so that LOADED's call back into
			// switchCache takes the else branch instead of creating yet another map.
			registerCache(fileName, cache);
			loadFile(fileName);
		}
		else
		{
			newCache.deleteListener =
				deleteListener;
			newCache.statusListener =
				cacheStatusListener;
			// Merging a map into itself is skipped. This is the usual case when the LOADED
			// broadcast re-enters with the map that is already current.
			if (merge && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		currentFileName = fileName;
	}
	/**
	 * All AudioCache broadcasts go through LocalBroadcastManager, so they reach only receivers
	 * inside this app process.
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.DELETED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", fromUri);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.DOWNLOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", fromUri);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", fromUri);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(in);
	}
	final void broadcastLoaded(String fileName)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.LOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(in);
	}
	final void broadcastCancelled(String fileName)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.CANCELLED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(in);
	}
	/**
	 * Used when no message is available. It carries an empty FILE extra, so listeners cannot tell
	 * which item failed.
	 */
	final void broadcastError()
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(in);
	}
	final void broadcastErrorMessage(String fileName, String errorMessage)
	{
		// Send a broadcast message
		Intent in = new Intent();
		in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE", errorMessage);
		in.putExtra("com.cytavel.lagumandarin.offline.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(in);
	}
	/**
	 * The builder is created once and reused. setContentText and setProgress change it in place,
	 * so every later build carries values from earlier calls. For example, download() resets the
	 * text to "" but keeps the last progress bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder
				(getApplicationContext(),
					"audio_cache")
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
	 * The counter rises before startForeground. The same notification id is used by the PROGRESS
	 * handler's notify, so progress updates replace this foreground notification rather than
	 * adding a second one.
	 */
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground
			(R.id.audio_download_notification, notification);
	}
	/**
	 * Returns the part after the last separator. A backslash is looked for only when there is no
	 * forward slash. For example, "/data/a.mp3" gives "a.mp3", "dir\\b.mp3" gives "b.mp3", "c.mp3"
	 * stays "c.mp3", and null gives "".
	 */
	static String getFileNameFromPath(String path)
	{
		String fileName = "";
		if (path != null)
		{
			fileName = path;
			int slashPos = path.lastIndexOf('/');
			if (slashPos < 0)
				slashPos = path.lastIndexOf('\\');
			if (slashPos >= 0)
				fileName = path.substring(slashPos + 1);
		}
		return fileName;
	}
	final boolean isPendingDownload(String uri)
	{
		// The set is null whenever it is empty, so null simply means nothing is pending.
		return pendingDownloads != null && uri != null &&
			pendingDownloads.contains(uri);
	}
	private void addPendingDownload(String uri)
	{
		// The set is created lazily because the receivers drop it to null once it empties. Adding
		// a name twice keeps one entry.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(uri);
	}
	private void saveCurrent()
	{
		// Registering under the current name lets a later switchCache back to this file find the
		// same map instead of reloading it.
		registerCache(currentFileName, cache);
		saveCacheFile(currentFileName);
	}
	private void saveCacheFile(String fileName)
	{
		startSaver(fileName, cache);
	}
	private boolean hasChangedSinceSave()
	{
		// Both stamps start at 0, so a fresh service with no changes reports unchanged.
		// lastChangeTime is set by status changes, loads and merges; lastSaveTime is set only on a
		// confirmed SAVED.
		return lastChangeTime > lastSaveTime;
	}
	private void startSaver(String fileName, AudioCacheMap map)
	{
		// Nothing is started for an empty name or a missing map.
		if (fileName != null && fileName.length() > 0 &&
			map != null)
		{
			// Do not simultaneously save a file more than once
			if (fileName.equals(savingFileName))
				return;
			// start the service
			Intent saveFile = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the name being saved, so it is reachable through
			// getCache by that name.
			registerCache(fileName, map);
			saveFile.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", fileName);
			// This stays set until the saver's SAVED, CANCELLED or ERROR for the same name clears
			// it.
			savingFileName = fileName;
			// The saver is started as a foreground service. From API 26 the platform requires such
			// a service to call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, saveFile);
		}
	}
	/**
	 * A static, process-wide map from cache file name to AudioCacheMap that outlives any single
	 * service instance. It is created on first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	/**
	 * Empty names are ignored. A null map removes the entry, which also keeps nulls out of the
	 * ConcurrentHashMap, since that class rejects them.
	 */
	static public void registerCache(String name, AudioCacheMap cache)
	{
		if (name != null && name.length() > 0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
			if (cacheRegistry != null)
			{
				if (cache != null)
					cacheRegistry.put(name, cache);
				else
					cacheRegistry.remove(name);
			}
		}
	}
	/**
	 * Returns null for an empty name, an unregistered name, or before anything has been
	 * registered.
	 */
	static public AudioCacheMap getCache(String name)
	{
		AudioCacheMap cache = null;
		if (name != null && name.length() > 0 &&
			cacheRegistry != null)
		{
			cache = cacheRegistry.get(name);
		}
		return cache;
	}
	/**
	 * Reads the flag from the private "AudioCacheService" preferences under "notfound_" plus the
	 * name, so "old.cache" is stored as "notfound_old.cache". An unset flag counts as found.
	 */
	static private boolean isNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Get the preferences
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null)
			{
				boolean notFound = prefs.getBoolean
					("notfound_" + fileName, false);
				return notFound;
			}
		}
		return false;
	}
	/**
	 * Sets that same flag to true. apply() updates the in-memory preferences at once and writes to
	 * disk in the background, so an isNotFound call straight afterwards already sees true.
	 */
	static private void markNotFound
		(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			// Get the preferences
			SharedPreferences prefs =
				context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor =
					prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" +
						fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * The file name backing the current map, or "" before any file is chosen. Downloads are tagged
	 * with it and receivers compare against it.
	 */
	private String currentFileName = "";
	private String pendingLoadFileName = "";
	/**
	 * The name of the normal load in progress; it starts null and is set to "" in onCreate.
	 */
	private String loadingFileName;
	/**
	 * The name of the save in progress, or "" when none is running.
	 */
	private String savingFileName;
	private long lastChangeTime;
	private long lastSaveTime;
	private Set<String> pendingDownloads;
	/**
	 * Counts downloads started under the foreground notification. When it reaches zero it is
	 * clamped back to 0, state is saved if changed, and the foreground notification is removed.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Declared before cache on purpose. Field initializers run in textual order, so this listener
	 * already exists when the cache initializer below passes it to the map.
	 */
	private DeleteListener deleteListener =
		new DeleteListener()
	{
		@Override
		public void onDeleteResult(String fromUri,
			String toPath, boolean deleted)
		{
			if (deleted)
			{
				// Send a broadcast message
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				broadcastErrorMessage(fromUri,
					getString(R.string.unable_to_delete_file, toPath));
			}
			
		}
	};
	/**
	 * Built before onCreate runs. Because cacheStatusListener is declared after this field, this
	 * map has no status listener until onCreate attaches one.
	 */
	private AudioCacheMap cache =
		new
		AudioCacheMap(getDefaultCacheSize(),
			deleteListener);
	LocalBroadcastManager localBroadcastManager;
	/**
	 * When non-null, it receives each status change after the STATUS_CHANGE broadcast has been
	 * sent.
	 */
	private StatusListener statusListener;
	private StatusListener cacheStatusListener =
		new StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheState state)
		{
			// Every status change marks the cache as changed, so the next saveIfChanged will write
			// it.
			lastChangeTime =
				System.currentTimeMillis();
			// Send a broadcast message
			Intent in = new Intent();
			in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.STATUS_CHANGE");
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra("com.cytavel.lagumandarin.offline.extra.STATUS", state.name());
			in.putExtra("com.cytavel.lagumandarin.offline.extra.FILE", key);
			localBroadcastManager.sendBroadcast(in);
			// Pass along to any other listener
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, state);
			}
		}
	};
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Turns FileDownloader broadcasts into map updates, AudioCache broadcasts and foreground
	 * bookkeeping. isCurrentFile is true when the download was started for the cache file that is
	 * current now.
	 */
	public class FileDownloaderReceiver extends
		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.cytavel.lagumandarin.offline.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
			if ("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					// A download started under another cache file is still applied here if the
					// current map holds the same key.
					if (isCurrentFile || cache.isAvailable(fromUri))
					{
						String toPath = intent.
							getStringExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH");
						// Update the cache
						cache.setState(fromUri,
							CacheState.DOWNLOADING);
						// Marks the URI as pending so that download() treats it as in progress.
						// The later DOWNLOADED, CANCELLED and ERROR handlers check the same set.
						addPendingDownload(fromUri);
						// Send a broadcast message
						Intent in = new Intent();
						in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.DOWNLOADING");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI", fromUri);
						in.putExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(in);
					}
				}
			}
			if ("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile || cache.isAvailable(fromUri))
					{
						String toPath = intent.
							getStringExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH");
						// Update the cache
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY",
								false))
						{
							// A cancelled PendingIntent throws CanceledException; it is ignored,
							// so only autoplay is skipped.
							PendingIntent autoplayIntent =
								(PendingIntent)intent.getParcelableExtra
								("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						// Pending status is worked out before the URI is removed from the set.
						// Removing it first would make isPendingDownload false, and the counter
						// would never come down.
						boolean isPending = isCurrentFile;
						if (!isPending)
						{
							isPending = isPendingDownload(fromUri);
						}
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (isPending)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download that began under another cache file, AudioCacheUpdater is
					// asked to record it in that file. It is given all the original extras plus
					// KEY and PATH, and its SAVED broadcast comes back to
					// AudioCacheUpdaterReceiver.
					if (!isCurrentFile)
					{
						// Save the file in the audio cache
						String dstPath =
							intent.getStringExtra
								("com.cytavel.lagumandarin.offline.extra.TO_PATH");
						if (audioCacheFileName != null &&
							audioCacheFileName.length() > 0 &&
							dstPath != null &&
							fromUri != null &&
							fromUri.length() > 0 &&
							dstPath.length() > 0)
						{
							// Start the AudioCacheUpdater service
							Intent setDownloaded =
								new Intent("com.cytavel.lagumandarin.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								setDownloaded.putExtras(intent.getExtras());

							setDownloaded.putExtra(
								"com.cytavel.lagumandarin.offline.extra.AUDIO_CACHE_FILENAME",
								audioCacheFileName);

							setDownloaded.putExtra(
								"com.cytavel.lagumandarin.offline.extra.KEY",
								fromUri);

							setDownloaded.putExtra(
								"com.cytavel.lagumandarin.offline.extra.PATH",
								dstPath);

							ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
						}
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile || cache.isAvailable(fromUri))
					{
						// The progress bar is driven by these byte counts. For example, 1,048,576
						// of 4,194,304 bytes shows a bar a quarter full, and the notification text
						// is the file name taken from TO_PATH.
						long progressBytes =
							intent.getLongExtra
								("com.cytavel.lagumandarin.offline.extra.PROGRESS_BYTES", 0);
						long totalBytes =
							intent.getLongExtra
								("com.cytavel.lagumandarin.offline.extra.TOTAL_BYTES", 0);
						String filePath = intent.
							getStringExtra("com.cytavel.lagumandarin.offline.extra.TO_PATH");
						String contentText = "";
						if (filePath != null)
						{
							contentText = getFileNameFromPath(filePath);
						}
						Notification notification =
							getNotificationBuilder().
							setContentText(contentText).setProgress((int)totalBytes, (int)progressBytes, false).
							build();
						notificationManager.notify
							(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile || cache.isAvailable(fromUri) || isPendingDownload(fromUri))
					{
						// Update the cache; a download of another cache file that this map does
						// not hold is only counted down.
						if (isCurrentFile || cache.isAvailable(fromUri))
							cache.setState(fromUri, CacheState.CANCELLED);
						// The same counting down as on DOWNLOADED: pending is checked before
						// removal, and at zero the service saves if changed and leaves the
						// foreground.
						boolean isPending = isCurrentFile;
						if (!isPending)
						{
							isPending = isPendingDownload(fromUri);
						}
						if (isPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FROM_URI");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					if (isCurrentFile
						|| cache.isAvailable(fromUri
						) || isPendingDownload(fromUri))
					{
						// Update the cache; a download of another cache file that this map does
						// not hold is only reported and counted down.
						if (isCurrentFile || cache.isAvailable(fromUri))
							cache.setState(fromUri, CacheState.ERROR);
						// A non-empty message from the downloader is forwarded with the URI.
						// Otherwise the generic ERROR broadcast with an empty FILE extra is sent.
						String errorMessage = intent.
							getStringExtra("com.cytavel.lagumandarin.offline.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(fromUri, errorMessage);
						else
							broadcastError();
						boolean isPending = isCurrentFile;
						if (!isPending)
						{
							isPending = isPendingDownload(fromUri);
						}
						if (isPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0)
							{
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
	
	/**
	 * Handles results from AudioCacheUpdater, which records downloads in cache files other than
	 * the current one. The URI arrives in KEY and the path in PATH, as put there by
	 * FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra
					("com.cytavel.lagumandarin.offline.extra.KEY");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					String toPath = intent.
						getStringExtra("com.cytavel.lagumandarin.offline.extra.PATH");
					if (intent.getBooleanExtra("com.cytavel.lagumandarin.offline.extra.AUTOPLAY",
							false))
					{
						PendingIntent autoplayIntent =
							(PendingIntent)intent.getParcelableExtra
							("com.cytavel.lagumandarin.offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// DOWNLOADED is broadcast in either branch. Only a pending URI also lowers
					// activeDownloads and can end the foreground state.
					boolean isPending = isPendingDownload(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// A cancelled update sends no broadcast. It only releases the pending entry and
				// the foreground count.
				String fromUri = intent.getStringExtra
					("com.cytavel.lagumandarin.offline.extra.KEY");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					boolean isPending = isPendingDownload(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// An update error is not broadcast either; it only releases the pending entry and
				// the foreground count.
				String fromUri = intent.getStringExtra
					("com.cytavel.lagumandarin.offline.extra.KEY");
				if (fromUri != null &&
					fromUri.length() > 0)
				{
					boolean isPending = isPendingDownload(fromUri);
					if (isPending)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
		}
	}
	
	/**
	 * Handles AudioCacheSaver results. Only results whose FILENAME matches savingFileName are
	 * acted on; any other save result is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filePath = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				if (filePath != null && filePath.equals(savingFileName))
				{
					// Stamping the save time makes hasChangedSinceSave false until the next status
					// change or load.
					lastSaveTime =
						System.currentTimeMillis();
					// Send a broadcast message
					Intent in = new Intent();
					in.setAction("com.cytavel.lagumandarin.offline.AudioCache.broadcast.SAVED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("com.cytavel.lagumandarin.offline.extra.FILENAME", filePath);
					localBroadcastManager.sendBroadcast(in);
					// Clearing savingFileName lets a new save of the same name start. A deferred
					// load, if one is waiting, runs once the save has finished.
					savingFileName = "";
					if (pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filePath = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				// A cancelled save leaves lastSaveTime unchanged, so the next saveIfChanged tries
				// again.
				if (filePath != null && filePath.equals(savingFileName))
				{
					broadcastCancelled(filePath);
					savingFileName = "";
					if (pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filePath = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				// An error leaves lastSaveTime unchanged as well, so the data still counts as
				// unsaved.
				if (filePath != null && filePath.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null &&
						pendingLoadFileName.length() > 0)
					{
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles AudioCacheLoader results, both for normal loads of the current file and for
	 * merge-and-delete loads of other files started by mergeAndDelete.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra
					("com.cytavel.lagumandarin.offline.extra.FILENAME");
				if (fileName != null &&
					fileName.length() > 0)
				{
					boolean
						performMergeAndDelete =
						intent.getBooleanExtra
						("com.cytavel.lagumandarin.offline.extra.MERGE_AND_DELETE", false);
					if (performMergeAndDelete)
					{
						boolean merged = false;
						// We are either merging or replacing another cache
						// we do not merge the current cache into itself
						if (fileName.length() > 0 &&
							!fileName.equals(currentFileName
							))
						{
							// Expects the loader to have left the other file's map in the registry
							// under its own name. When nothing is registered there, nothing is
							// merged and no LOADED broadcast is sent.
							AudioCacheMap
								newCache =
								getCache(fileName);
							if (newCache != null)
							{
								if (newCache != null)
								{
									newCache.deleteListener =
										deleteListener;
									newCache.statusListener =
										cacheStatusListener;
									if (newCache != cache &&
										cache != null)
										newCache.merge(cache);
									// The loaded map takes over as the current map and is
									// registered under the current file name, after the current
									// entries have been merged into it.
									cache = newCache;
									registerCache(currentFileName, cache);
								}
								// delete the file
								File toDelete = getFileStreamPath(fileName);
								String pathToDelete =
									toDelete.getAbsolutePath();
								if (toDelete.exists())
								{
									FileDeleteTask task = new
										FileDeleteTask(new
											FileDeleteTask.DeleteResultListener()
										{
											@Override
											public void onDeleted(boolean deleted)
											{
											}
										});
									task.execute(pathToDelete);
								}
								// The merged file is flagged so that a later mergeAndDelete of the
								// same name is skipped.
								markNotFound(AudioCacheService.this, fileName);
								// Remove the file's cache
								if (fileName.length() > 0 &&
									cacheRegistry != null)
								{
									// Only the registry entry for the merged file's name goes
									// away. Its map object stays in use as the current map.
									cacheRegistry.remove(fileName);
								}
								merged = true;
							}
						}
						if (merged)
						{
							lastChangeTime =
								System.currentTimeMillis();
							// Send a broadcast message
							broadcastLoaded(fileName);
						}
					}
					else
					{
						// We are replacing the current cache
						if (fileName.equals(currentFileName))
						{
							// switchCache finds the map registered when the load began, makes it
							// current and merges into it only if another map has become current
							// since.
							switchCache(fileName, true);
							// Clear the pending load if it is this file
							if (fileName.equals(pendingLoadFileName))
							{
								pendingLoadFileName = "";
							}
							lastChangeTime =
								System.currentTimeMillis();
							// Send a broadcast message
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				// Only the load that is actually in progress is reported and cleared.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// If we were merging, remember never to merge that file again
				// nor load it again
				
				String filePath = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				boolean performMergeAndDelete = intent.getBooleanExtra
					("com.cytavel.lagumandarin.offline.extra.MERGE_AND_DELETE", false);
				if (performMergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filePath);
				}
				else if (filePath != null && filePath.equals(loadingFileName
								))
				{
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("com.cytavel.lagumandarin.offline.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filePath = intent.
					getStringExtra("com.cytavel.lagumandarin.offline.extra.FILENAME");
				boolean performMergeAndDelete = intent.getBooleanExtra
					("com.cytavel.lagumandarin.offline.extra.MERGE_AND_DELETE", false);
				if (performMergeAndDelete)
				{
					
				}
				else if (filePath != null && filePath.equals(loadingFileName
								))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
}
