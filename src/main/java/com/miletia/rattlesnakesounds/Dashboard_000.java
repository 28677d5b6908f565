/*
 * Root dashboard screen that feeds its base class fixed grid, decoration, toolbar and analytics
 * settings, and opens the activity whose class name sits at the tapped position in a string-array
 * resource. Clicks reach the holder overload of onItemClick, which passes the adapter position,
 * item id and binding to the main overload. When the inherited useSharedElements is set, that
 * overload names the tapped tile's views by item id and pairs them with the header views the
 * target theme's app bar layout uses, plus system bars and toolbar, for a scene transition.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.miletia.rattlesnakesounds.databinding.ItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity
		implements ItemClickHandler, ItemClickListener {
	/**
	 * Because this is true, isParentReachable always returns false for this screen.
	 */
	private static final boolean rootDashboard = true;
	/**
	 * Static, so one instance is shared by every instance of this activity; getItemBindingUtils
	 * creates it on first call.
	 */
	@Nullable
	private static ItemBindingUtils itemBindingUtils;
	@NonNull
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	private boolean animateItems = true;
	private boolean showHeader = true;

	@NonNull
	public static Intent createIntent(@NonNull Context context) {
		Intent intent = new Intent(context, Dashboard_000.class);
		// With CLEAR_TOP, if this dashboard is already in the task, the activities above it are
		// finished and that existing instance receives the intent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	/**
	 * Works depth first: detaches each background drawable's callback so it no longer refers to
	 * its view, recurses into children, then empties each group. A null view returns at once.
	 */
	private void unbindDrawables(@Nullable View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	@Override
	@NonNull
	protected ItemAdapter createAdapter() {
		// This activity is passed in both the click handler and click listener roles.
		return new ItemAdapter(this, this, "16:9");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Dashboard_000_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	@DrawableRes
	protected int getBackgroundImageDrawableId() {
		return 0;
	}

	@Override
	protected boolean getBackgroundImageEnabled() {
		return false;
	}

	@NonNull
	public ItemBinding getBinding(@NonNull ViewDataBinding binding) {
		// Throws ClassCastException if the binding is not an ItemBinding.
		return ItemBinding.class.cast(binding);
	}

	@NonNull
	@Override
	public String[] getClassNamesArray(@NonNull Context context) {
		// Reads the same class array as getParentClassNamesArray, but through the given context's
		// resources.
		return context.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected float getDecorationSize() {
		return 4f;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	@NonNull
	public Class<ItemBinding> getItemBindingClass() {
		return ItemBinding.class;
	}

	@NonNull
	@Override
	public ItemBindingHelper getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new ItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0f;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}

	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180f;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getShowAdsOnDashboard() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isHiddenActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// With rootDashboard true the first test already fails, so the theme check never runs.
		return (!isRootDashboard() && themeChecker.hasTheme(this, "material"));
	}

	@Override
	protected boolean isRootDashboard() {
		return rootDashboard;
	}

	@Override
	protected boolean isShareActionEnabled() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Dashboard_000_activity_title);
	}

	public void onItemClick(@NonNull View view, int position, long id,
	                        @NonNull ViewDataBinding binding) {
		Resources res = getResources();
		// The position indexes this array directly, so the adapter's item order must match the
		// array's order.
		String[] itemClasses = res.getStringArray(R.array.activity_000_classes);
		// A position before the start or at or past the end of the class array opens nothing.
		if (position >= 0 && position < itemClasses.length) {
			String className = itemClasses[position];
			Bundle options = null;

			if (useSharedElements) {
				// Reads the app_bar_layout attribute from the target activity's theme to learn
				// which header it shows, which decides the transition names below.
				int headerType = ThemeUtils.getAttribute(
						ThemeUtils.getTheme(this, itemClasses[position]),
						R.attr.app_bar_layout);

				boolean isAppBarCollapsing, hasActivityImage;
				switch (headerType) {
					case R.layout.collapsing_app_bar_no_image:
						isAppBarCollapsing = true;
						hasActivityImage = false;
						break;
					case R.layout.collapsing_app_bar_with_image:
						isAppBarCollapsing = true;
						hasActivityImage = true;
						break;
					case R.layout.standard_app_bar_no_image:
						isAppBarCollapsing = false;
						hasActivityImage = false;
						break;
					// Any other layout, including a standard app bar with an image, counts as
					// non-collapsing with an image.
					default:
						isAppBarCollapsing = false;
						hasActivityImage = true;
						break;
				}

				// Assumes the adapter bound this item with ItemBinding; any other binding type
				// throws here.
				ItemBinding itemBinding = (ItemBinding) binding;

				if (itemBinding.itemRoot != null) {
					// Adding the item id keeps names distinct between tiles, e.g. id 7 gives
					// "item_root_7".
					ViewCompat.setTransitionName(itemBinding.itemRoot,
							"item_root_" + id);
				}
				if (itemBinding.itemImage != null) {
					ViewCompat.setTransitionName(itemBinding.itemImage,
							"item_image_" + id);
				}

				View statusBar = findViewById(android.R.id.statusBarBackground);
				View navBar = findViewById(android.R.id.navigationBarBackground);
				List<Pair<View, String>> transitions = new ArrayList<>(8);

				if (itemBinding.itemImage != null) {
					// A plain colour drawable, or a target without an image, maps the tile image
					// onto the whole app bar; otherwise it maps onto the target's activity_image
					// view.
					transitions.add(Pair.create(itemBinding.itemImage,
							((itemBinding.itemImage.getDrawable() instanceof ColorDrawable) ||
									!hasActivityImage) ?
									"app_bar_layout" :
									"activity_image"));
				}
				if (itemBinding.itemTitle != null) {
					ViewCompat.setTransitionName(itemBinding.itemTitle,
							"item_title_" + id);

					transitions.add(Pair.create(itemBinding.itemTitle,
							isAppBarCollapsing ?
									"collapsing_toolbar" :
									"toolbar"));
				}
				// A window without a system bar background view has no such view to share.
				if (statusBar != null) {
					transitions.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
				}
				if (navBar != null) {
					transitions.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
				}
				transitions.add(Pair.create(toolbar, "toolbar"));

				options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
						transitions.toArray(new Pair[transitions.size()])).toBundle();
			}
			ActivityLauncher.openActivity(this, className, options);
			// After launching, the shared paging state in ListState is reset to not loading and
			// page 0.
			ListState.isLoading = false;
			ListState.currentPage = 0;
		}
	}

	@Override
	public void onItemClick(@NonNull View view, @NonNull ItemViewHolder holder) {
		// getAdapterPosition returns -1 for a holder that is not bound, which the range check in
		// the other overload drops.
		onItemClick(view, holder.getAdapterPosition(), holder.getItemId(), holder.binding);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.material_dashboard_vertical_main);
	}
}
