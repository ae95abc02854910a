package com.mivorio.dev128364.app130670;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a list (R.id.recycler): a grid whose span count follows the screen
 * width and the subclass's layout numbers, spaced by a decoration, fed with a cursor.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    public abstract ItemBindingUtils getItemBindingUtils();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract int getLayoutStyle();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract float getLayoutMaxSpanSize();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        final int columns = getLayoutColumns();
        GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
        // An item takes the spans its minimum width needs, within the min/max spans, at most the row.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int widthDp = Math.max(1, getResources().getConfiguration().screenWidthDp);
        int needed = (int) Math.ceil(columns * getLayoutMinSpanSize() / widthDp);
        final int spanSize = Math.max(1, Math.min(columns, Math.max(getLayoutMinSpans(), Math.min(maxSpans, needed))));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return spanSize;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        recyclerView.setAdapter(createAdapter());
    }

    /** Hands the cursor to the list's adapter; the loader that owns the old cursor closes it. */
    protected void swapCursor(Cursor cursor) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter instanceof CursorRecyclerAdapter) {
            ((CursorRecyclerAdapter) adapter).swapCursor(cursor);
        }
    }
}
