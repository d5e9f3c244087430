/*
 * Lists every contact's display name, sorted by name. When one is tapped, it writes the ringtone
 * URI received as the intent's data into that contact's custom ringtone field, confirms with a
 * toast and finishes. The URI is read once in onCreate and is used again in the click handler.
 */
package com.zalrefen.audiotrimmer;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

/**
 * Lists the contacts by name; the chosen one gets the ringtone passed as the intent's data.
 */
public class ChooseContactActivity extends ListActivity {

    private Uri mRingtoneUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRingtoneUri = getIntent().getData();

        Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME);
        // SimpleCursorAdapter needs the _ID column in its cursor, which is why that column is
        // queried although only the name is shown; the same id comes back as the click's id.
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) getListAdapter().getItem(position);
        String name = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));

        ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, mRingtoneUri.toString());
        // id is the tapped row's Contacts._ID, so the update reaches exactly that contact: the
        // second row of a cursor holding ids 5 and 8 updates contact 8.
        getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values, null, null);

        Toast.makeText(this, "Ringtone set for " + name, Toast.LENGTH_SHORT).show();
        finish();
    }
}
