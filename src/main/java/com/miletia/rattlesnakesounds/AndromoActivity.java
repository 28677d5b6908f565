/*
 * Base screen that subclasses configure through abstract answers. onCreate first calls the
 * subclass's setContentView(). Then, only when isToolbarEnabled(), it finds the layout's toolbar,
 * makes it the support action bar, and shows the up arrow when isParentReachable(). The other
 * abstract settings are only declared here. ThemeChecker separately matches the application
 * theme's resource name.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.Locale;

/**
 * Base of the app's screens: lays out the content, sets the layout's toolbar as the action bar and
 * declares the settings that each screen gives.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null when the toolbar is disabled, or when the layout has no view with the toolbar id.
	 */
	@Nullable
	protected Toolbar toolbar;

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@DrawableRes
	protected abstract int getBackgroundImageDrawableId();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isHiddenActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isShareActionEnabled();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before findViewById, because the toolbar lookup searches the layout that
		// this call inflates.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null && isParentReachable()) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/**
	 * Does nothing while no support action bar is available.
	 */
	protected void setToolbarTitle(@StringRes int titleId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	/**
	 * Tells whether the app's theme is of the given kind, by the theme's resource name.
	 */
	public static class ThemeChecker {
		public boolean hasTheme(@NonNull Context context, @NonNull String themeName) {
			// A theme id of 0 means the application declares no theme; resolving it would throw,
			// so the answer is false. The match is a case-insensitive substring: an entry named
			// AppThemeDark matches "dark".
			int themeId = context.getApplicationInfo().theme;
			return themeId != 0 && context.getResources().getResourceEntryName(themeId)
					.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
		}
	}
}
