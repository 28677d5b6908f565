/*
 * Holds a grid item's data binding, whose root view becomes the holder's item view. ItemAdapter
 * casts the binding back to ItemBinding when it binds data.
 */
package com.miletia.rattlesnakesounds;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
	@NonNull
	public final ViewDataBinding binding;

	public ItemViewHolder(@NonNull ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
