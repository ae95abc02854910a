/*
 * A RecyclerView that gives up its adapter whenever it leaves the window, by swapping in a null
 * adapter after the normal detach handling.
 */
package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the views already shown, so none are kept after
		// detach.
		this.swapAdapter(null, true);
	}

}
