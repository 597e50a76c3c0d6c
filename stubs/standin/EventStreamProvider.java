/*
 * Every URI maps to one of five tables by its first path segment alone, so a row id or further
 * segments in a URI are ignored by query, update and delete, while insert returns the given URI
 * with the new row id appended.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the phone's event stream application and its contacts provider, neither of which
 * can be had here: an in-memory SQLite store with the tables the plug-in uses (plug-in, source,
 * event, friend) and the contacts that autolink looks up by display name. The URI's first path
 * segment names the table.
 */
public class EventStreamProvider extends ContentProvider {

    private static final List<String> TABLES =
            Arrays.asList("plugins", "sources", "events", "friends", "contacts");
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE plugins (_id INTEGER PRIMARY KEY, name TEXT, icon_uri TEXT,"
                + " config_activity TEXT, config_text TEXT)");
        mDb.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY, name TEXT, icon_uri TEXT,"
                + " current_status TEXT, status_timestamp INTEGER)");
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, event_key TEXT,"
                + " friend_key TEXT, message TEXT, published_time INTEGER)");
        mDb.execSQL("CREATE TABLE friends (_id INTEGER PRIMARY KEY, friend_key TEXT,"
                + " display_name TEXT, contacts_reference TEXT)");
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
