/*
 * Static, stateless helpers that read the screen's size class and its pixel dimensions from a
 * Context's resources.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

public final class ScreenUtils {
	private ScreenUtils() {
	}

	/**
	 * A screen of size LARGE or more.
	 */
	public static boolean isLargeScreen(@NonNull Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size constants rise from UNDEFINED (0) to XLARGE, so XLARGE also passes and an
		// undefined size does not.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The display's smaller side in pixels.
	 */
	public static int getIdealGridWidth(@NonNull Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
