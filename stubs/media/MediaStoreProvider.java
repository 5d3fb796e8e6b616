package media;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device's media store, the system provider behind MediaStore's content Uris
 * (authority "media"), which Robolectric lacks. It keeps the rows inserted into each table Uri,
 * answers Bundle queries with the requested columns, sorted by the sort columns and direction, cut
 * by offset and limit, and notifies the observers of each inserted row's Uri. It is installed the way
 * the device has it (Robolectric.setupContentProvider), never in the app's manifest.
 */
public class MediaStoreProvider extends ContentProvider {
    private final Map<Uri, List<ContentValues>> tables = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> rows = tables.computeIfAbsent(uri, table -> new ArrayList<>());
        rows.add(new ContentValues(values));
        Uri row = ContentUris.withAppendedId(uri, rows.size());
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        List<ContentValues> rows = new ArrayList<>(tables.getOrDefault(uri, new ArrayList<>()));
        Bundle query = args == null ? Bundle.EMPTY : args;
        String[] sortColumns = query.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
        if (sortColumns != null) {
            Comparator<ContentValues> order = (a, b) -> 0;
            for (String column : sortColumns) {
                order = order.thenComparing(row -> (Comparable) row.get(column),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
            }
            boolean descending = query.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION)
                    == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING;
            rows.sort(descending ? order.reversed() : order);
        }
        int from = Math.min(query.getInt(ContentResolver.QUERY_ARG_OFFSET, 0), rows.size());
        int to = (int) Math.min((long) from + query.getInt(ContentResolver.QUERY_ARG_LIMIT, Integer.MAX_VALUE), rows.size());
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows.subList(from, to)) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
