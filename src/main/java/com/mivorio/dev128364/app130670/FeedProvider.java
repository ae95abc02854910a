/*
 * Serves three tables of one SQLite database through content URIs. Each URI maps to a match code,
 * the code picks the table, and URIs ending in an id add an _id filter in front of any caller
 * selection. Query cursors are registered on their URI, and writes that change rows notify the URI
 * they were made on, so loaders over that URI can reload. The helper is built in onCreate and
 * opens the database on first use.
 */
package com.mivorio.dev128364.app130670;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/** Stores the feeds of FeedContract and FeedContract2 in one database and tells observers of every change. */
public class FeedProvider extends ContentProvider {
    /**
     * Each table has two codes: one for the collection URI and one for a URI ending in a numeric
     * id.
     */
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ITEMS = 3;
    private static final int ITEM_ID = 4;
    private static final int VIDEOS = 5;
    private static final int VIDEO_ID = 6;
    /**
     * A URI matching no pattern yields NO_MATCH, which table() rejects.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE, CHANNELS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ChannelsTable.TABLE + "/#", CHANNEL_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE, ITEMS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract.ItemsTable.TABLE + "/#", ITEM_ID);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract2.YouTubeFeedItems.TABLE, VIDEOS);
        MATCHER.addURI(FeedContract.AUTHORITY, FeedContract2.YouTubeFeedItems.TABLE + "/#", VIDEO_ID);
    }

    private SQLiteOpenHelper helper;

    static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // onCreate runs only when the feeds.db file does not yet exist.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Because link is UNIQUE, a plain second insert of the same link would fail; insert()
            // looks the link up first and returns the existing row instead.
            db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
            // UNIQUE (channel_id, guid) makes a repeated item of the same channel fail to insert.
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, guid TEXT, title TEXT,"
                    + " link TEXT, description TEXT, summary TEXT, content TEXT, pubdate TEXT, thumb TEXT, media_link TEXT,"
                    + " _data TEXT, last_update TEXT, UNIQUE (channel_id, guid))");
            // The same rule applies to videos, keyed by channel_id and video_id.
            db.execSQL("CREATE TABLE youtube_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT,"
                    + " title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Helper(getContext());
        return true;
    }

    /**
     * Any unknown URI throws here, before query, insert, update or delete touches the database.
     */
    private static String table(int match) {
        switch (match) {
            case CHANNELS: case CHANNEL_ID: return FeedContract.ChannelsTable.TABLE;
            case ITEMS: case ITEM_ID: return FeedContract.ItemsTable.TABLE;
            case VIDEOS: case VIDEO_ID: return FeedContract2.YouTubeFeedItems.TABLE;
            default: throw new IllegalArgumentException("Unknown URI");
        }
    }

    /**
     * For example, items/7 with selection "channel_id = ?" gives "_id = 7 AND (channel_id = ?)".
     * The parentheses keep an OR in the caller's selection inside the id filter. Collection URIs
     * pass the selection through unchanged.
     */
    private static String where(Uri uri, int match, String selection) {
        if (match == CHANNEL_ID || match == ITEM_ID || match == VIDEO_ID) {
            String byId = "_id = " + ContentUris.parseId(uri);
            return selection == null ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // Only item and video collection queries get a default order, the one both screens rely on
        // for matching positions. Channel and id queries keep the caller's order, which may be
        // none.
        if (sortOrder == null && (match == ITEMS || match == VIDEOS)) {
            sortOrder = match == ITEMS ? FeedContract.ItemsTable.DEFAULT_SORT_ORDER : FeedContract2.YouTubeFeedItems.DEFAULT_SORT_ORDER;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(match));
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, where(uri, match, selection), selectionArgs, null, null, sortOrder);
        // Lets notifyChange calls from insert, update and delete reach whoever holds this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** A channel whose link is stored already is not inserted again: its URI comes back. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only a channel insert that carries a link is checked for a duplicate. The existing row's
        // URI comes back with no notify, since nothing changed.
        if (match == CHANNELS && values.containsKey("link")) {
            Cursor existing = db.query(FeedContract.ChannelsTable.TABLE, new String[] {"_id"}, "link = ?",
                    new String[] {values.getAsString("link")}, null, null, null);
            try {
                if (existing.moveToFirst()) {
                    return ContentUris.withAppendedId(uri, existing.getLong(0));
                }
            } finally {
                existing.close();
            }
        }
        // db.insert returns -1 on a constraint failure, such as a repeated item guid, and the
        // caller then gets null.
        long id = db.insert(table(match), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().update(table(match), values, where(uri, match, selection), selectionArgs);
        // Observers hear only of writes that changed at least one row.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = helper.getWritableDatabase().delete(table(match), where(uri, match, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
