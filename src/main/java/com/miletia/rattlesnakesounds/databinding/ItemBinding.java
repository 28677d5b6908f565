/*
 * Holds typed references to the item layout's root, image and title so callers skip repeated
 * lookups; inflate hands the freshly inflated view to bind, which wraps it in a new binding.
 */
package com.miletia.rattlesnakesounds.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletia.rattlesnakesounds.R;

/**
 * Binding of the layout item.xml, written as the data-binding compiler makes it: one field per
 * view with an id.
 */
public class ItemBinding extends ViewDataBinding {
	@NonNull
	public final LinearLayout itemRoot;
	@NonNull
	public final ImageView itemImage;
	@NonNull
	public final TextView itemTitle;

	protected ItemBinding(@NonNull View root) {
		super(root);
		// The cast requires the layout's root element to be a LinearLayout; any other root makes
		// construction throw ClassCastException.
		itemRoot = (LinearLayout) root;
		itemImage = root.findViewById(R.id.item_image);
		itemTitle = root.findViewById(R.id.item_title);
	}

	@NonNull
	public static ItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
	                                  boolean attachToRoot) {
		return bind(inflater.inflate(R.layout.item, root, attachToRoot));
	}

	@NonNull
	public static ItemBinding bind(@NonNull View view) {
		// Each call builds a new binding, so binding one view twice gives two distinct objects.
		return new ItemBinding(view);
	}
}
