package com.miletia.rattlesnakesounds;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Supplies a grid's entries: the class opened by each one and the helper that binds them.
 */
public interface ItemClickHandler {
	@NonNull
	String[] getClassNamesArray(@NonNull Context context);

	@NonNull
	ItemBindingHelper getItemBindingUtils();
}
