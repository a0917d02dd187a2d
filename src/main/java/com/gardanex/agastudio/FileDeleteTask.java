package com.gardanex.agastudio;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/** Deletes a file off the main thread, then reports the result on the main thread. */
public class FileDeleteTask
{
	public interface DeleteCallback
	{
		void onResult(boolean complete);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	public void execute(final String path)
	{
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				final boolean complete = new File(path).delete();
				mainHandler.post(new Runnable() {
					@Override
					public void run()
					{
						callback.onResult(complete);
					}
				});
			}
		}).start();
	}
}
