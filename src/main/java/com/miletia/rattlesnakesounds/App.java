package com.miletia.rattlesnakesounds;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application: keeps the application context for the parts that have none of their
 * own.
 */
public class App extends Application {
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	static Context getContext() {
		return context;
	}
}
