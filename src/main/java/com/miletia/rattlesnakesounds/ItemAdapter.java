/*
 * Adapter for a dashboard grid. When the adapter is attached to a RecyclerView, the handler
 * supplies the class names, and it also supplies the binding helper that fills each item. The
 * listener receives taps together with the tapped holder. Until attachment the list is empty.
 */
package com.miletia.rattlesnakesounds;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miletia.rattlesnakesounds.databinding.ItemBinding;

/**
 * One grid item per class name of the handler, bound by its binding helper. A tap on an item is
 * handed to the listener.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {
	@NonNull
	private final ItemClickHandler handler;
	@NonNull
	private final ItemClickListener listener;
	@NonNull
	private final String aspectRatio;
	@NonNull
	private String[] classNames = new String[0];

	public ItemAdapter(@NonNull ItemClickHandler handler, @NonNull ItemClickListener listener,
	                   @NonNull String aspectRatio) {
		this.handler = handler;
		this.listener = listener;
		this.aspectRatio = aspectRatio;
		setHasStableIds(true);
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Fetched once on attach, with no change notification. Later changes on the handler's side
		// are not seen.
		classNames = handler.getClassNamesArray(recyclerView.getContext());
	}

	@Override
	public int getItemCount() {
		return classNames.length;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the stable id that the constructor declares.
		return position;
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		ItemBinding binding = ItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
		final ItemViewHolder holder = new ItemViewHolder(binding);
		// One click listener per created view. The holder is captured, so a recycled view reports
		// whichever entry it currently shows.
		binding.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onItemClick(view, holder);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		// The cast relies on every holder being built in onCreateViewHolder around an ItemBinding.
		handler.getItemBindingUtils().bind((ItemBinding) holder.binding, classNames[position], position);
	}
}
