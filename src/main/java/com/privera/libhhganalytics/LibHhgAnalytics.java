package com.privera.libhhganalytics;

import android.app.Application;
import android.content.Context;

/**
 * The application (named by the manifest): keeps the application context for the event cache when
 * Helios is created without one.
 */
public class LibHhgAnalytics extends Application
{
	private static Context context = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getAppContext()
	{
		return context;
	}
}
