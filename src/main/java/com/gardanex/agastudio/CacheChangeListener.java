/*
 * Called from AudioCacheMap.setItemStatus, and only when an item's status really changes.
 */
package com.gardanex.agastudio;

public interface CacheChangeListener
{
	void onStatusChanged(String path, CacheItem.Status newStatus);
}
