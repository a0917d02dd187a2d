package com.gardanex.agastudio;

/**
 * A store of cached audio items keyed by their URI. AudioCacheMap holds the items, and
 * AudioCacheService delegates to it.
 */
public interface AudioCacheStore
{
	void setListener(CacheChangeListener cacheChangeListener);
	CacheItem getItem(String key);
	boolean containsItem(String key);
	void setItemProgress(String path, int progress);
	void setItemStatusAndProgress(String path, int progress, CacheItem.Status newStatus);
	void setItemStatus(String path, CacheItem.Status newStatus);
	boolean isCached(String path);
	String getCacheDirectory();
	CacheItem.Status getStatus(String path);
	void setItemPath(String path, String toPath);
	String getFilePath(String path);
	void setItemDownloaded(String path, boolean downloaded);
	String getItemName(String path);
	String createFilePath(String from);
}
