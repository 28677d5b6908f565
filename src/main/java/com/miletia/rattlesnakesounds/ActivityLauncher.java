/*
 * Opens a target given only its fully qualified class name, which is resolved by reflection at run
 * time. Activity subclasses are started with the given options. Any other class is built and its
 * runIntent(Context) is called.
 */
package com.miletia.rattlesnakesounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	/**
	 * Starts the named Activity class with the given options; any other class is created and its
	 * runIntent(Context) called.
	 */
	public static void openActivity(@NonNull Context context, @NonNull String className,
	                                @Nullable Bundle options) {
		try {
			Class<?> target = Class.forName(className);
			// isAssignableFrom matches subclasses at any depth, so AppCompatActivity screens take
			// this branch too.
			if (Activity.class.isAssignableFrom(target)) {
				context.startActivity(new Intent(context, target), options);
			} else {
				// The class needs an accessible no-argument constructor and a public
				// runIntent(Context). Without them a ReflectiveOperationException is thrown.
				target.getMethod("runIntent", Context.class)
						.invoke(target.getDeclaredConstructor().newInstance(), context);
			}
		} catch (ReflectiveOperationException e) {
			// An unknown name, a failed reflective step, or an exception from inside runIntent
			// (wrapped in InvocationTargetException) is only logged, and the caller is not told.
			Log.e("ActivityLauncher", "Unable to open " + className, e);
		}
	}
}
