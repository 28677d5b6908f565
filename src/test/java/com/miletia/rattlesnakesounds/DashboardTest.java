/*
 * Robolectric tests of the Dashboard_000 activity: its toolbar title, the grid of items in its
 * RecyclerView, what tapping an item starts, and how the span count depends on screen size.
 * checkActivities(true) makes starting an activity that nothing resolves throw, as on a device,
 * and installStore adds a fake handler for a given URI scheme so a store link can resolve. Started
 * activities are read back in order from the application's queue through nextStarted.
 */
package com.miletia.rattlesnakesounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miletia.rattlesnakesounds.databinding.ItemBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private static final String PLAY_LINK = "details?id=com.miletia.rattlesnakesounds";
	private Application app;
	private Dashboard_000 dashboard;
	private RecyclerView grid;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This throwing is what lets the fallback test see a market link that cannot be opened.
		shadowOf(app).checkActivities(true);
		dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
		grid = dashboard.findViewById(R.id.recycler_view);
	}

	private void installStore(String scheme) {
		// A made-up package and class; only its VIEW filter for the chosen scheme matters.
		ComponentName store = new ComponentName("store.app", "store.app.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startShowsTitledGridOfEntries() {
		assertEquals(dashboard.getString(R.string.Dashboard_000_activity_title), dashboard.toolbar.getTitle());
		assertEquals(2, grid.getChildCount());
		ItemBinding second = (ItemBinding) ((ItemViewHolder) grid.findViewHolderForAdapterPosition(1)).binding;
		assertEquals("Get the App", second.itemTitle.getText().toString());
		assertTrue(second.itemImage.getDrawable() instanceof ColorDrawable);
		// a small screen keeps the requested column count
		assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
	}

	@Test
	public void tappingAnEntryOpensItsStoreLink() {
		installStore("market");
		grid.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent opened = nextStarted();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("market://" + PLAY_LINK, opened.getDataString());
	}

	@Test
	public void positionOutsideTheClassesOpensNothing() {
		installStore("market");
		ItemViewHolder holder = (ItemViewHolder) grid.findViewHolderForAdapterPosition(1);
		// onItemClick is called with position 2 on a grid of two entries, so nothing is started.
		dashboard.onItemClick(holder.itemView, 2, 2, holder.binding);
		assertNull(nextStarted());
		// a holder that the adapter no longer places reports no position
		ItemViewHolder unplaced = new ItemViewHolder(ItemBinding.inflate(dashboard.getLayoutInflater(), grid, false));
		// For a holder never bound by the adapter, getAdapterPosition gives NO_POSITION (-1), and
		// the two-argument overload starts nothing.
		dashboard.onItemClick(unplaced.itemView, unplaced);
		assertNull(nextStarted());
	}

	@Test
	public void storeLinkFallsBackToTheWebThenToAToast() {
		// With no store installed, neither the market link nor the web link resolves, so no
		// activity is queued and a toast reports the failure.
		new Googleplay_1586158276_44e8c21452().runIntent(dashboard);
		assertNull(nextStarted());
		assertEquals(dashboard.getString(R.string.unable_to_open_market_link),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Once an http handler exists, the fallback opens the web form of the same details link.
		installStore("http");
		new Googleplay_1586158276_44e8c21452().runIntent(dashboard);
		assertEquals("http://play.google.com/store/apps/" + PLAY_LINK, nextStarted().getDataString());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreenFitsColumnsToTheIdealWidth() {
		GridLayoutManager manager = (GridLayoutManager) grid.getLayoutManager();
		int fitted = manager.getSpanCount();
		assertNotEquals(4, fitted);
		// attached again, the grid fits from the requested count, not from the last result
		ViewGroup parent = (ViewGroup) grid.getParent();
		// Detaching and reattaching with a new adapter makes the grid fit its columns again;
		// idling the main looper lets posted layout work run before the count is read.
		parent.removeView(grid);
		grid.setAdapter(dashboard.createAdapter());
		parent.addView(grid);
		ShadowLooper.idleMainLooper();
		assertEquals(fitted, manager.getSpanCount());
	}

	@Test
	public void gridDropsItsAdapterWhenDetached() {
		((ViewGroup) grid.getParent()).removeView(grid);
		// Removing the grid from its parent is enough for its adapter to be cleared.
		assertNull(grid.getAdapter());
	}
}
