/*
 * Keeps a cache of audio items for the app as an Android service and exposes it through
 * AudioCacheStore by forwarding each call to the current store object. Downloads, deletes, saves
 * and loads go through helper services. Three receivers registered in onCreate take the helpers'
 * result broadcasts, update item status and re-broadcast them under the AudioCache action prefix.
 * The loader receiver can swap the whole store, and savingFile, loadingFile and pendingLoadFile
 * hold a load back until a save of the same file ends. onDestroy unregisters the receivers, saves
 * to the last loaded file and drops the store, after which the forwarding methods return defaults.
 */
package com.gardanex.agastudio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore
{
	/**
	 * Name of the last file whose load succeeded. It stays empty until a LOADED broadcast arrives,
	 * and onDestroy saves back to it, so with no completed load saveCache gets an empty name and
	 * does nothing.
	 */
	String cacheFileName = "";
	/**
	 * A load that was held back because a save of the same file was running. Empty means nothing
	 * is waiting.
	 */
	String pendingLoadFile = "";
	/**
	 * Every forwarding method uses this store. The loader receiver replaces it and onDestroy sets
	 * it to null, which is why each caller checks for null.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. A URI
	 * that is not in the current store is ignored, so the result of a download started before a
	 * load replaced the store can be lost.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
	        if ("com.example.recitation.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
	            if ((fromUri != null) && (fromUri.length() > 0) && cache.containsItem(fromUri))
	            {
	            	String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
	                cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
	                broadcastDownloadProgress(fromUri, toPath);
	            }
	        }
	        // The actions are distinct strings, so only one branch can match an intent even though
	        // this branch starts with a plain if.
	        if ("com.example.recitation.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
	            if ((fromUri != null) && (fromUri.length() > 0) && cache.containsItem(fromUri))
	            {
	            	String toPath = intent.getStringExtra("com.example.recitation.extra.TO_PATH");
	                // The downloaded flag is set before the status, so anything reacting to the
	                // DOWNLOADED status already sees the flag as true.
	                cache.setItemDownloaded(fromUri, true);
	                cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
	                // This carries back the startAfterDownload value that download() sent to the
	                // downloader as AUTOPLAY.
	                boolean autoplay = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
	                broadcastDownloadComplete(fromUri, toPath, autoplay);
	            }
	        }
	        else if ("com.example.recitation.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
	            if ((fromUri != null) && (fromUri.length() > 0) && cache.containsItem(fromUri))
	            {
	                cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
	            }
	        }
	        else if ("com.example.recitation.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
	            if ((fromUri != null) && (fromUri.length() > 0) && cache.containsItem(fromUri))
	            {
	                cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
	                String errorMessage = intent.getStringExtra("com.example.recitation.extra.ERROR_MESSAGE");
	                // With a message, it travels in the FILE extra through the one-argument form;
	                // without one, the no-argument form sends an empty FILE.
	                if ((errorMessage != null) && (errorMessage.length() > 0))
	                    broadcastError(errorMessage);
	                else
	                    broadcastError();
	            }
	        }
		}
    }
	
	private boolean saving = false;
	/**
	 * The file the saver is writing, or null or empty when idle. Saver broadcasts count only if
	 * their FILENAME matches it, and loadCache holds back a load of this same file.
	 */
	private String savingFile;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * All three outcomes end a save the same way: report it, clear savingFile, then start any load
	 * that was held back. A broadcast for an older save whose name no longer matches savingFile is
	 * ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
	        if ("com.example.recitation.AudioCacheSaver.broadcast.SAVED".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(savingFile))
	            {
	                broadcastSaveComplete(fileName);
	                saving = false;
	                savingFile = "";
	                // savingFile must be cleared first. Otherwise loadCache would see the name
	                // still being saved and hold the load back again. Example: while "a.dat" is
	                // being saved, LOAD_CACHE "a.dat" sets pendingLoadFile. On SAVED, savingFile
	                // becomes empty, then loadCache("a.dat") starts the loader.
	                if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
	                {
	                	loadCache(pendingLoadFile);
	                	// loadCache already clears this when it starts the loader. Clearing it
	                	// here also covers the case where loadCache skipped the load because the
	                	// file was already loading.
	                	pendingLoadFile = "";
	                }
	            }
	        }
	        else if ("com.example.recitation.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(savingFile))
	            {
	                broadcastCancelled(fileName);
	                saving = false;
	                savingFile = "";
	                if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
	                {
	                	loadCache(pendingLoadFile);
	                	pendingLoadFile = "";
	                }
	            }
	        }
	        else if ("com.example.recitation.AudioCacheSaver.broadcast.ERROR".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(savingFile))
	            {
	                broadcastError();
	                saving = false;
	                savingFile = "";
	                if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
	                {
	                	loadCache(pendingLoadFile);
	                	pendingLoadFile = "";
	                }
	            }
	        }
		}
    }
	
	private boolean loading = false;
	/**
	 * The file the loader is reading, or null or empty when idle. A second request for the same
	 * file is dropped while this is set.
	 */
	private String loadingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * On LOADED the parcelled map becomes the whole store. The status listener attached in
	 * onCreate was on the old object, so it is attached again to the new one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
	        if ("com.example.recitation.AudioCacheLoader.broadcast.LOADED".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(loadingFile))
	            {
	                // Only a successful load updates this name, so onDestroy later saves back to
	                // the file that was actually loaded.
	                cacheFileName = fileName;
	                // From here on, items and statuses held before the load can no longer be
	                // reached through cache.
	                cache = (AudioCacheMap)intent.getParcelableExtra("com.example.recitation.extra.AUDIO_CACHE");
	                if (fileName.equals(pendingLoadFile))
	                	pendingLoadFile = "";
	                // Same wrapper as in onCreate: each status change goes out as STATUS_CHANGE
	                // and then to the client listener, if one is set.
	                cache.setListener(new CacheChangeListener() {
	                    @Override
	                    public void onStatusChanged(String path, CacheItem.Status newStatus) 
	                    {
	                    	broadcastStatusChange(path, newStatus);
	                        if (listener != null)
	                            listener.onStatusChanged(path, newStatus);
	                    } 
	    			});
	                // LOADED goes out only after the store and its listener are in place, so a
	                // receiver that queries the service sees the new data.
	                broadcastLoadComplete(fileName);
	                loading = false;
	                loadingFile = "";
	            }
	        }
	        else if ("com.example.recitation.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(loadingFile))
	            {
	                // Cancel and error leave the previous store and cacheFileName unchanged.
	                broadcastCancelled(fileName);
	                loading = false;
	                loadingFile = "";
	            }
	        }
	        else if ("com.example.recitation.AudioCacheLoader.broadcast.ERROR".equals(action))
	        {
	        	String fileName = intent.getStringExtra("com.example.recitation.extra.FILENAME");
	            if ((fileName != null) && fileName.equals(loadingFile))
	            {
	                broadcastError();
	                loading = false;
	                loadingFile = "";
	            }
	        }
		}
    }
	
	/**
	 * The one client listener. The store's own listener calls it after each STATUS_CHANGE
	 * broadcast.
	 */
	private CacheChangeListener listener;
    /**
     * Only replaces the client listener. The store keeps the service's wrapper, which forwards to
     * whatever listener is stored here.
     */
    @Override
    public void setListener(CacheChangeListener cacheChangeListener) 
    {
    	listener = cacheChangeListener;
    }
    
	/**
	 * Each forwarding method passes the call to the current store. When cache is null, which
	 * happens after onDestroy, it returns a neutral value instead: an empty item, false, "", or
	 * NONE.
	 */
	@Override
	public CacheItem getItem(String key)
	{
		return (cache != null) ? cache.getItem(key) : CacheItem.empty();
	}
	
	@Override
	public boolean containsItem(String key)
	{
		return ((cache != null) ? cache.containsItem(key) : false);
	}
	
	@Override
    public void setItemProgress(String path, int progress)
    {
    	if (cache != null)
    		cache.setItemProgress(path, progress);
    }
	
	@Override
    public void setItemStatusAndProgress(String path, int progress, CacheItem.Status newStatus)
    {
    	if (cache != null)
    		cache.setItemStatusAndProgress(path, progress, newStatus);
    }
	
	
	@Override
    public void setItemStatus(String path, CacheItem.Status newStatus)
    {
    	if (cache != null)
    		cache.setItemStatus(path, newStatus);
    }
	
	@Override
	public boolean isCached(String path) 
	{
		return ((cache != null) ? cache.isCached(path) : false);
	}

	@Override
	public String getCacheDirectory() 
	{
		return ((cache != null) ? cache.getCacheDirectory() : "");
	}

	@Override
	public CacheItem.Status getStatus(String path) 
	{
		return ((cache != null) ? cache.getStatus(path) : CacheItem.Status.NONE);
	}
	
	@Override
    public void setItemPath(String path, String toPath)
    {
    	if (cache != null)
    		cache.setItemPath(path, toPath);
    }

	@Override
	public String getFilePath(String path) 
	{
		return ((cache != null) ? cache.getFilePath(path) : "");
	}
	
	@Override
	public void setItemDownloaded(String path, boolean downloaded)
	{
		if (cache != null)
			cache.setItemDownloaded(path, downloaded);
	}
	
	@Override
	public String getItemName(String path)
	{
		return ((cache != null) ? cache.getItemName(path) : "");
	}
	
	@Override
	public String createFilePath(String from)
	{
		return ((cache != null) ? cache.createFilePath(from) : "");
	}
	
	/**
	 * Returns true if ALREADY_IN_CACHE was broadcast or the downloader was started. It returns
	 * false for a null or empty URI, a destroyed store, or no connection. Example: with overwrite
	 * false and the item cached but its file deleted while offline, the method falls through the
	 * first branch, fails the connection check and returns false.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean startAfterDownload) 
	{
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) 
		{
			// With overwrite false, an existing cached file is reported as
			// ALREADY_IN_CACHE and no download starts. With it true, the file is always fetched
			// again.
			if (!overwrite && cache.isCached(fromUri)) 
			{
				String file = cache.getFilePath(fromUri);
				if (new File(file).exists()) 
				{
					// The item is marked READY before the broadcast, so receivers that query its
					// status see it as ready.
					cache.setItemStatus(fromUri, CacheItem.Status.READY);
					Intent intent = new Intent();
		            intent.setAction("com.example.recitation.AudioCache.broadcast.ALREADY_IN_CACHE");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
		            intent.putExtra("com.example.recitation.extra.TO_PATH", file);
		            intent.putExtra("com.example.recitation.extra.AUTOPLAY", startAfterDownload);
		            sendBroadcast(intent);
					return true;
				}
				// The cached file is gone, so it is downloaded again
			}
			if (ConnectivityChecker.isAvailable()) 
			{
				// QUEUED is only the first status. DOWNLOADING and DOWNLOADED arrive later through
				// FileDownloaderReceiver.
				cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
				File dir = new File(cache.getCacheDirectory());
				// Creates the cache directory so the downloader can write into it. The result is
				// ignored because a directory that already exists is fine.
				dir.mkdirs();
				String to = cache.createFilePath(fromUri);
				// The new path is stored on the item before the intent is built, so TO_PATH below,
				// read back through getFilePath, matches what later lookups return.
				cache.setItemPath(fromUri, to);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
				intent.putExtra("com.example.recitation.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.example.recitation.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.example.recitation.extra.AUTOPLAY", startAfterDownload);
				// This is always false here, whatever overwrite was. A fresh path comes from
				// createFilePath each time.
				intent.putExtra("com.example.recitation.extra.OVERWRITE", false);
				// The downloader is given text/html as its only listed unacceptable MIME type.
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.example.recitation.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				startService(intent);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true whenever the guard passes: the URI is non-empty, the store is live, there is a
	 * connection and the item is cached. If the stored path is empty, it still returns true but
	 * does nothing. A file that is already gone is reset at once without a DELETED broadcast. A
	 * file that exists is deleted on FileDeleteTask, and the result arrives in the callback.
	 */
	public boolean deleteItem(final String fromUri) 
	{
		if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)
				&& ConnectivityChecker.isAvailable() && cache.isCached(fromUri)) 
		{
			final String path = cache.getFilePath(fromUri);
			if ((path != null) && (path.length() > 0)) 
			{
				File file = new File(path);
				if (file.exists()) 
				{
					// fromUri and path are final locals captured by the callback, so its report
					// names the same item even if the store changes in the meantime.
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onResult(boolean complete) 
						{
							if (complete) 
							{
								// The store is gone once the service is destroyed; the file is still reported.
								if (cache != null)
								{
									cache.setItemDownloaded(fromUri, false);
									// A deleted item is left as not downloaded but READY, the same
									// state the missing-file branch sets below.
									cache.setItemStatus(fromUri, CacheItem.Status.READY);
								}
								broadcastDeleted(fromUri, path);
							} 
							else 
							{
								// The message is built from a string resource that includes the
								// path. The two-argument broadcastError puts the URI in FILE and
								// the message in ERROR_MESSAGE.
								String errorMessage = getString(R.string.unable_to_delete_file, path);
								broadcastError(fromUri, errorMessage);
							}
						}
					});
					fileDeleteTask.execute(path);
				} 
				else 
				{
					// The file is already gone, so the item is reset directly and no DELETED
					// broadcast is sent.
					cache.setItemDownloaded(fromUri, false);
					cache.setItemStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The status is sent as its enum name, so READY travels as the string "READY".
	 */
	void broadcastStatusChange(String fileName, CacheItem.Status status) 
	{
		// Every helper below sends an implicit broadcast with CATEGORY_DEFAULT, the same category
		// the filters in onCreate add.
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.STATUS", status.name());
        intent.putExtra("com.example.recitation.extra.FILE", fileName);
        sendBroadcast(intent);
	}
	void broadcastDownloadProgress(String fromUri, String toPath) 
	{
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
        sendBroadcast(intent);
	}
	void broadcastDownloadComplete(String fromUri, String toPath, boolean autoplay)
	{
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
        intent.putExtra("com.example.recitation.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
	}
	void broadcastSaveComplete(String fileName) 
	{
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	void broadcastLoadComplete(String fileName) 
	{
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	void broadcastCancelled(String fileName) 
	{
		Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FILENAME", fileName);
        sendBroadcast(intent);
	}
	/**
	 * The three error forms differ only in their extras: this one sends an empty FILE, the
	 * one-argument form puts the message in FILE, and the two-argument form puts the URI in FILE
	 * and the message in ERROR_MESSAGE.
	 */
	void broadcastError()
	{
        Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FILE", "");
        sendBroadcast(intent);
	}
	void broadcastError(String errorMessage) 
	{
        Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FILE", errorMessage);
        sendBroadcast(intent);
	}
	void broadcastError(String fromUri, String errorMessage) 
	{
        Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.recitation.extra.FILE", fromUri);
        sendBroadcast(intent);
	}
	void broadcastDeleted(String fromUri, String toPath) 
	{
        Intent intent = new Intent();
        intent.setAction("com.example.recitation.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.recitation.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.recitation.extra.TO_PATH", toPath);
        sendBroadcast(intent);
	}
	
	/**
	 * Sends the whole store, cast to AudioCacheMap, to AudioCacheSaver. A request for the file
	 * already being saved is dropped. A request for a different file replaces savingFile, so
	 * results for the earlier save then fail to match and are ignored.
	 */
	void saveCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null))
        {
            if (!filename.equals(savingFile))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                intent.putExtra("com.example.recitation.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.example.recitation.extra.FILENAME", filename);
                saving = true;
                savingFile = filename;
                startService(intent);
            }
        }
    }
	
	/**
	 * There are three outcomes: the load is held back behind a save of the same file, dropped
	 * because that file is already loading, or started.
	 */
	void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null))
        {
            // A load of the file being saved waits for the save to end; the saver receiver starts it.
            if (filename.equals(savingFile))
            	pendingLoadFile = filename;
            else if (!filename.equals(loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.recitation.extra.FILENAME", filename);
                loading = true;
                loadingFile = filename;
                startService(intent);
                // Starting the load satisfies any request that was held back for the same file, so
                // the pending name is cleared.
                if (filename.equals(pendingLoadFile))
                	pendingLoadFile = "";
            }
        }
    }

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Bound clients get a ServiceBinder around this service and call download, deleteItem and
		// the store methods on it directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	@Override
    public boolean onUnbind(Intent intent) 
    {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again later.
		return true;
	}
	
	private final Handler handler = new Handler();

	/**
	 * On API 33 and newer, the receiver is registered as not exported, so broadcasts from other
	 * apps are not delivered to it. Older versions have no such flag and use the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}
	@Override
    public void onCreate() 
    {
		// download and deleteItem check ConnectivityChecker, so it needs the application context
		// before any command arrives.
		ConnectivityChecker.context = getApplicationContext();
		// A null store or the EMPTY instance is replaced by a fresh map before the listener is
		// attached.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY))
			cache = new AudioCacheMap();
		cache.setListener(new CacheChangeListener() {
            @Override
            public void onStatusChanged(String path, CacheItem.Status newStatus) 
            {
            	broadcastStatusChange(path, newStatus);
                if (listener != null)
                    listener.onStatusChanged(path, newStatus);
            } 
		});
		// Each receiver is registered only if its field is null, which stops a second
		// registration. The matching busy flags are reset at the same time.
		if (downloaderReceiver == null) 
        {
            IntentFilter intentFilter = new IntentFilter("com.example.recitation.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.recitation.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.recitation.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.recitation.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, intentFilter);
        }
		if (saverReceiver == null) 
        {
            IntentFilter intentFilter = new IntentFilter("com.example.recitation.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.recitation.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.recitation.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
		if (loaderReceiver == null) 
        {
            IntentFilter intentFilter = new IntentFilter("com.example.recitation.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.recitation.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.recitation.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// START and SET_ITEM only cause the service to be created. The other actions read their
		// extras and call the methods below.
		String action = intent.getAction();
        if (action.equals("com.example.recitation.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.example.recitation.AudioCache.action.SAVE_CACHE"))
        {
        	String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
        	if ((filename == null) || (filename.length() == 0))
        	{
        		// Used when a save or load request has no file name.
        		filename = "com.example.recitation_cache.dat";
        	}
            saveCache(filename);
        }
        else if (action.equals("com.example.recitation.AudioCache.action.LOAD_CACHE"))
        {
        	String filename = intent.getStringExtra("com.example.recitation.extra.FILENAME");
        	if ((filename == null) || (filename.length() == 0))
        	{
        		filename = "com.example.recitation_cache.dat";
        	}
            loadCache(filename);
        }
        else if (action.equals("com.example.recitation.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.example.recitation.AudioCache.action.DOWNLOAD"))
        {
        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.example.recitation.extra.OVERWRITE", false);
        	boolean startAfterDownload = intent.getBooleanExtra("com.example.recitation.extra.AUTOPLAY", false);
           download(fromUri, overwrite, startAfterDownload);
        }
        else if (action.equals("com.example.recitation.AudioCache.action.DELETE"))
        {
        	String fromUri = intent.getStringExtra("com.example.recitation.extra.FROM_URI");
           deleteItem(fromUri);
        }
		// If the system kills the service, it is not recreated unless new start commands are
		// waiting.
		return START_NOT_STICKY;
	}
	@Override
    public void onDestroy() 
    {
		// The receivers are unregistered first, so the result of the final save started at the end
		// of this method is never received here.
		if (downloaderReceiver != null) 
        {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
		if (saverReceiver != null) 
        {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
        	// Clearing savingFile here keeps saveCache below from dropping the final save when a
        	// save of cacheFileName is still marked as running.
        	saving = false;
        	savingFile = "";
        }
		if (loaderReceiver != null) 
        {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
        	loading = false;
        	loadingFile = "";
        }
		saveCache(cacheFileName);
		if (cache != null)
			cache.setListener(null);
		cache = null;
    }
}
