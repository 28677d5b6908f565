package com.miletia.rattlesnakesounds;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A screen that shows its entries as a grid, laid out in columns by a
 * {@link ColumnGridLayoutManager}, and declares the dashboard settings that each dashboard gives.
 */
public abstract class DashboardActivity extends AndromoActivity {
	/**
	 * Shared element transitions exist from API 21.
	 */
	protected boolean useSharedElements = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	@NonNull
	protected abstract ItemAdapter createAdapter();

	protected abstract float getDecorationSize();

	protected abstract int getDecorationType();

	protected abstract int getLayoutColumns();

	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract float getLayoutMinSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutStyle();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getShowAdsOnDashboard();

	protected abstract boolean isRootDashboard();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DetachingRecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getLayoutColumns()));
		recyclerView.setAdapter(createAdapter());
	}
}
