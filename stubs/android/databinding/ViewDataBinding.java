/*
 * Stand-in for the data-binding library's ViewDataBinding, which no registry here serves. It holds
 * only what the app's hand-written bindings use: the root view of the bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
