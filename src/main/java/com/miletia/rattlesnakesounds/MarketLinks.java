package com.miletia.rattlesnakesounds;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

/**
 * Store links in the app store that the build targets.
 */
public final class MarketLinks {
	static final int GOOGLE_PLAY = 0;
	static final int AMAZON = 1;
	static final int ALTERNATE = 2;

	/**
	 * The store that this build targets.
	 */
	static final int TARGET_STORE = GOOGLE_PLAY;

	private static final String DETAILS_PREFIX = "details?id=";
	private static final String ALTERNATE_STORE_URI = "samsungapps://ProductDetail/";

	private MarketLinks() {
	}

	public static boolean isAmazonStore() {
		return TARGET_STORE == AMAZON;
	}

	public static boolean isAlternateStore() {
		return TARGET_STORE == ALTERNATE;
	}

	@Nullable
	private static String packageOf(@NonNull String link) {
		return link.startsWith(DETAILS_PREFIX) && link.length() > DETAILS_PREFIX.length() ?
				link.substring(DETAILS_PREFIX.length()) : null;
	}

	/**
	 * "details?id=PKG" gives "android?p=PKG"; any other link gives "".
	 */
	@NonNull
	public static String toAmazonId(@NonNull String link) {
		String packageName = packageOf(link);
		return packageName != null ? "android?p=" + packageName : "";
	}

	/**
	 * The address that the alternate store opens for the link, null when the link names no app.
	 */
	@Nullable
	public static String resolveAlternateId(@NonNull Context context, @NonNull String link) {
		String packageName = packageOf(link);
		return packageName != null ? ALTERNATE_STORE_URI + packageName : null;
	}

	/**
	 * Opens intentUri, or webUri when no app takes it; a toast says when neither can be opened.
	 */
	public static void openLink(@NonNull Context context, @NonNull String intentUri,
	                            @NonNull String webUri) {
		for (String uri : new String[]{intentUri, webUri}) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				return;
			} catch (ActivityNotFoundException e) {
				// try the next address
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
