package com.miletia.rattlesnakesounds;

import android.support.annotation.NonNull;

import com.miletia.rattlesnakesounds.databinding.ItemBinding;

/**
 * Fills a grid item's views for the entry at a position.
 */
public interface ItemBindingHelper {
	void bind(@NonNull ItemBinding binding, @NonNull String className, int position);
}
