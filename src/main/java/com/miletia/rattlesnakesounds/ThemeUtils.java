package com.miletia.rattlesnakesounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.util.TypedValue;

public final class ThemeUtils {
	private ThemeUtils() {
	}

	/**
	 * The theme of the named activity; the app's theme where the class is no activity of the app.
	 */
	@NonNull
	public static Resources.Theme getTheme(@NonNull Context context, @NonNull String className) {
		int themeId = context.getApplicationInfo().theme;
		try {
			themeId = context.getPackageManager()
					.getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
		} catch (PackageManager.NameNotFoundException e) {
			// not an activity: the app's theme stays
		}
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeId, true);
		return theme;
	}

	/**
	 * The resource id that the theme sets for attr, 0 where it sets none.
	 */
	public static int getAttribute(@NonNull Resources.Theme theme, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}
}
