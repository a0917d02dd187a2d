package com.gardanex.agastudio;

/**
 * The state of one cached URI: the file it is kept in, whether that file is downloaded, and its
 * status and progress.
 */
public class CacheItem
{
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

	String path = "";
	boolean downloaded = false;
	Status status = Status.NONE;
	int progress = 0;

	/** What a store gives for a key it does not hold. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	public String getPath() { return path; }
	public boolean isDownloaded() { return downloaded; }
	public Status getStatus() { return status; }
	public int getProgress() { return progress; }
}
