/*
 * Holds one CacheItem per URI key, kept in insertion order, together with the directory that the
 * cached files go to, and implements AudioCacheStore over that map. Setters create an item on
 * first use through item(). Getters give back a fresh CacheItem for an unknown key without adding
 * it, so reads never grow the map. setItemStatus tells the single registered listener only about
 * real changes. writeTo and readFrom share one binary layout, and writeToParcel and CREATOR reuse
 * it as a byte array, so a Parcel and a saved file carry the same data.
 */
package com.gardanex.agastudio;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items keyed by URI, and the directory their files are kept in. It travels whole
 * through a Parcel, and AudioCacheSaver and AudioCacheLoader keep it in a file in the same form.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
	/**
	 * Built once when the class loads, so its directory comes from java.io.tmpdir at that moment,
	 * not when it is used.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Insertion order makes writeTo emit items in the order they were first set, and readFrom
	 * rebuilds them in that same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private final String cacheDir;
	/**
	 * Only one listener is held, and a later setListener replaces it. It is not written by
	 * writeTo, so a map from readFrom or CREATOR starts with none.
	 */
	private CacheChangeListener listener;

	/** The files go into "audio" under java.io.tmpdir, which Android sets to the app's cache directory. */
	public AudioCacheMap()
	{
		this(new File(System.getProperty("java.io.tmpdir"), "audio").getPath());
	}

	public AudioCacheMap(String cacheDir)
	{
		this.cacheDir = cacheDir;
	}

	/** The item for a key, added when it is missing. */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheChangeListener cacheChangeListener)
	{
		listener = cacheChangeListener;
	}

	@Override
	public CacheItem getItem(String key)
	{
		// For an unknown key this returns a detached new item, so changes made to it are not
		// stored, and the getters below report its defaults: status NONE, empty path, not
		// downloaded.
		return items.containsKey(key) ? items.get(key) : CacheItem.empty();
	}

	@Override
	public boolean containsItem(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public void setItemProgress(String path, int progress)
	{
		item(path).progress = progress;
	}

	@Override
	public void setItemStatusAndProgress(String path, int progress, CacheItem.Status newStatus)
	{
		// Progress is stored before the status, so a listener fired by the status change already
		// reads the new progress through getItem.
		setItemProgress(path, progress);
		setItemStatus(path, newStatus);
	}

	@Override
	public void setItemStatus(String path, CacheItem.Status newStatus)
	{
		// item() adds the key even when nothing changes, so setItemStatus(key, NONE) on an unknown
		// key adds an item but fires nothing, since a new item already has NONE.
		CacheItem item = item(path);
		// Repeating a status notifies no one: two QUEUED calls in the test give one callback.
		if (item.status != newStatus)
		{
			item.status = newStatus;
			if (listener != null)
				listener.onStatusChanged(path, newStatus);
		}
	}

	@Override
	public boolean isCached(String path)
	{
		// This reads only the downloaded flag, which is set apart from the status, and an unknown
		// key gives false.
		return getItem(path).downloaded;
	}

	@Override
	public String getCacheDirectory()
	{
		return cacheDir;
	}

	@Override
	public CacheItem.Status getStatus(String path)
	{
		return getItem(path).status;
	}

	@Override
	public void setItemPath(String path, String toPath)
	{
		item(path).path = toPath;
	}

	@Override
	public String getFilePath(String path)
	{
		return getItem(path).path;
	}

	@Override
	public void setItemDownloaded(String path, boolean downloaded)
	{
		item(path).downloaded = downloaded;
	}

	/** The last segment of a held URI's path, or empty. */
	@Override
	public String getItemName(String path)
	{
		String name = containsItem(path) ? Uri.parse(path).getLastPathSegment() : null;
		return (name != null) ? name : "";
	}

	/** A new path in the cache directory on every call, ending in the item's name. */
	@Override
	public String createFilePath(String from)
	{
		// The random UUID prefix gives a different path on each call for the same key. For a key
		// not held, the name part is empty and the file name ends in the underscore.
		return new File(cacheDir, UUID.randomUUID() + "_" + getItemName(from)).getPath();
	}

	/**
	 * Layout: directory, item count, then for each item its key, path, downloaded flag, status
	 * name and progress. readFrom reads the fields in exactly this order, so a change here needs
	 * the same change there. writeUTF throws UTFDataFormatException for a string over 65535
	 * encoded bytes.
	 */
	void writeTo(DataOutputStream out) throws IOException
	{
		out.writeUTF(cacheDir);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.path);
			out.writeBoolean(item.downloaded);
			// Status is stored by name, not ordinal, so reordering the enum keeps old data
			// readable, but a renamed constant makes valueOf throw IllegalArgumentException on
			// read.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Builds a new map with the stored directory and no listener. A count of zero or less gives an
	 * empty map, and a truncated stream ends in EOFException. Through item(), a repeated key
	 * overwrites one entry instead of adding two.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(in.readUTF());
		for (int count = in.readInt(); count > 0; count--)
		{
			CacheItem item = map.item(in.readUTF());
			item.path = in.readUTF();
			item.downloaded = in.readBoolean();
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A ByteArrayOutputStream does not fail, so an IOException can only come from writeTo
		// itself, such as an over-long string. It is rethrown unchecked because writeToParcel
		// cannot declare it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			writeTo(new DataOutputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source)
		{
			try
			{
				// createByteArray reads back the single array that writeToParcel wrote, so the
				// Parcel must be positioned at its start, as the test does with
				// setDataPosition(0).
				return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
