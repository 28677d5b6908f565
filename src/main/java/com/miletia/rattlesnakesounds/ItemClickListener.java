/*
 * Receives a tap on a grid item, along with its view and the holder behind it.
 */
package com.miletia.rattlesnakesounds;

import android.support.annotation.NonNull;
import android.view.View;

public interface ItemClickListener {
	void onItemClick(@NonNull View view, @NonNull ItemViewHolder holder);
}
