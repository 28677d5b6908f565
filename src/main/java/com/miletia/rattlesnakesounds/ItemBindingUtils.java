/*
 * Default binding helper. The item's title is taken by position from the activity_000_titles
 * string array, and the image is a flat color placeholder. The class name is not used.
 */
package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.miletia.rattlesnakesounds.databinding.ItemBinding;

/**
 * Titles an item by the same position of activity_000_titles and shows a plain placeholder image.
 */
public class ItemBindingUtils implements ItemBindingHelper {
	@Override
	public void bind(@NonNull ItemBinding binding, @NonNull String className, int position) {
		Context context = binding.getRoot().getContext();
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		// Positions beyond the array get an empty title instead of an exception.
		binding.itemTitle.setText(position < titles.length ? titles[position] : "");
		binding.itemImage.setImageDrawable(
				new ColorDrawable(ContextCompat.getColor(context, R.color.item_placeholder)));
	}
}
