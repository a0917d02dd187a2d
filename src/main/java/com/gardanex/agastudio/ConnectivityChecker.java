package com.gardanex.agastudio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Reports whether the device has a connected network. */
public class ConnectivityChecker
{
	/** The application context, handed in by AudioCacheService.onCreate. */
	static Context context;

	public static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null) && info.isConnected();
	}
}
