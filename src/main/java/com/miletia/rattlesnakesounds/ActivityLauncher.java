package com.miletia.rattlesnakesounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	/**
	 * Starts the named Activity class; any other class is created and its runIntent(Context)
	 * called.
	 */
	public static void openActivity(@NonNull Context context, @NonNull String className) {
		try {
			Class<?> target = Class.forName(className);
			if (Activity.class.isAssignableFrom(target)) {
				context.startActivity(new Intent(context, target));
			} else {
				target.getMethod("runIntent", Context.class)
						.invoke(target.getDeclaredConstructor().newInstance(), context);
			}
		} catch (ReflectiveOperationException e) {
			Log.e("ActivityLauncher", "Unable to open " + className, e);
		}
	}
}
