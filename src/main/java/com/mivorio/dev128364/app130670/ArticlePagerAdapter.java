package com.mivorio.dev128364.app130670;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

/** Pages over a cursor's rows, one fragment per row. */
public abstract class ArticlePagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public ArticlePagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    /** The page of the cursor's current row. */
    public abstract Fragment createFragment(Cursor c);

    /** Takes the new cursor; the old one is not closed, as its loader owns it. */
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
