/*
 * Lists the calls stored in the app's own database and redials a number when its row is tapped.
 * onCreate sets up the views, a DBAdapter and a ContactsAdapter that starts with no cursor.
 * onResume queries every call log from DBAdapter and hands the cursor to the adapter. The adapter
 * binds each row and asks AsyncContactImageLoader for the contact picture. The DBAdapter is closed
 * in onDestroy, and custom open and close transitions are applied in onCreate and onPause.
 */
package com.dravilix.callblocker.madeeasy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravilix.callblocker.madeeasy.AsyncContactImageLoader;
import com.dravilix.callblocker.madeeasy.ContactsManager;
import com.dravilix.callblocker.madeeasy.R;
import com.dravilix.callblocker.madeeasy.Tools;
import com.dravilix.callblocker.madeeasy.db.DBAdapter;

public class BlockedCallHistoryActivity extends SherlockActivity {

    private DBAdapter mDbAdapter;
    private ListView mList;
    private ContactsAdapter mAdapter;
    private AsyncContactImageLoader mAsyncContactImageLoader;
    /**
     * Filled from the "_id" and "name" extras in onCreate; getStringExtra returns null for an
     * absent extra, so these can become null even though they start as empty strings.
     */
    private String contactID = "";
    private String contactName = "";
    /**
     * Kept so the anonymous click listener, which has no activity reference of its own, can pass
     * the activity to ContactsManager.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_list);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        com.actionbarsherlock.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_top));

        changeTitleTextColor();
        Intent intent = getIntent();
        if (intent != null) {
            contactID = intent.getStringExtra("_id");
            contactName = intent.getStringExtra("name");
        }
        context = this;
        mDbAdapter = new DBAdapter(context);

        // The adapter is built without a cursor, so getCount reports 0 and the list shows its
        // empty view until onResume supplies data.
        mAdapter = new ContactsAdapter(this);
        mAsyncContactImageLoader = new AsyncContactImageLoader(
                getApplicationContext(), getResources().getDrawable(R.drawable.ic_defaultuser));
        mList = (ListView) findViewById(R.id.listview);
        mList.setEmptyView(findViewById(android.R.id.empty));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // A list position is the cursor row, so moving the adapter's cursor there and
                // reading column 2 gives the tapped number, the same column bindView shows as the
                // number.
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                String number = cursor.getString(2);
                ContactsManager.callContact(context, number);
            }
        });
        mList.setAdapter(mAdapter);
    }

    private void changeTitleTextColor() {
        try {
            int titleId = 0;
            Resources r = Resources.getSystem();
            // getIdentifier returns 0 when the platform has no "action_bar_title" id; in that case
            // the ActionBarSherlock title view id is tried instead.
            titleId = r.getIdentifier("action_bar_title", "id", "android");
            if (titleId == 0) {
                titleId = R.id.abs__action_bar_title;
            }
            TextView tv = (TextView) findViewById(titleId);
            tv.setTextColor(Color.WHITE);
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-queried on every resume, so calls recorded while the screen was hidden appear when it
        // returns.
        Cursor cur = mDbAdapter.getAllCallLogs();

        // The cursor is swapped in even when it has no rows, so the empty view can show;
        // changeCursor closes the previous one.
        mAdapter.changeCursor(cur);
        if (cur != null && cur.moveToFirst()) {
            findViewById(R.id.progressEmptyViewLL).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progressEmptyViewLL).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDbAdapter != null)
            mDbAdapter.close();
    }

    /**
     * Binds each call-log row to call_log_list_item, caching the row's child views in a ViewHolder
     * stored as the view tag so recycled rows skip findViewById.
     */
    private class ContactsAdapter extends CursorAdapter implements
            SectionIndexer {
        private LayoutInflater mInflater;
        private Resources mResources;

        private class ViewHolder {
            public void resetView() {
                this.profileIcon.setImageDrawable(null);
            }

            TextView date;
            TextView name;
            TextView number;
            ImageView profileIcon;

        }

        public ContactsAdapter(final Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
            mResources = context.getResources();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View calllog = mInflater.inflate(R.layout.call_log_list_item, viewGroup,
                    false);
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) calllog.findViewById(R.id.txt_name);
            holder.date = (TextView) calllog.findViewById(R.id.txt_date);
            holder.number = (TextView) calllog.findViewById(R.id.txt_number);
            holder.profileIcon = (ImageView) calllog.findViewById(R.id.icon);
            calllog.setTag(holder);
            return calllog;
        }

        @Override
        public void bindView(View view, Context context, Cursor data) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // Columns are read by index: 2 is the number, 3 the saved name and 4 a time turned
            // into relative text by Tools.getDeltaTime.
            long date = data.getLong(4);
            holder.date.setText(Tools.getDeltaTime(date));
            String number = data.getString(2);
            String name = data.getString(3);
            // With no saved name, the number takes the name slot and the literal "UnSaved" takes
            // the number slot; number + "" turns a null number into the text "null" instead of
            // throwing.
            if (TextUtils.isEmpty(name)) {
                holder.number.setText("UnSaved");
                holder.name.setText(number + "");
            } else {
                holder.name.setText(name);
                holder.number.setText(number + "");
            }
            // Tagging the icon with the number lets the asynchronous callback notice that a
            // recycled row now shows another number and skip the stale image.
            holder.profileIcon.setTag(number);
            Drawable d = mAsyncContactImageLoader.loadDrawableForNumber(number,
                    new AsyncContactImageLoader.ImageCallback() {

                        @Override
                        public void imageLoaded(Drawable imageDrawable,
                                String phoneNumber) {
                            // Only apply the image if the view still shows this number
                            if (phoneNumber != null
                                    && phoneNumber
                                            .equals(holder.profileIcon.getTag()))
                                holder.profileIcon.setImageDrawable(imageDrawable);
                        }
                    });
            // Whatever the loader returns right away replaces the previous row's image at once;
            // the callback may swap it later.
            holder.profileIcon.setImageDrawable(d);
        }

        @Override
        public Cursor swapCursor(Cursor cursor) {
            return super.swapCursor(cursor);
        }

        @Override
        public int getCount() {
            // Guards the cursor-less start: a null cursor counts as zero rows.
            return ((this.getCursor() == null) ? 0 : super.getCount());
        }

        /**
         * No sections are offered, and every section and position maps to 0.
         */
        @Override
        public Object[] getSections() {
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

    }

    /**
     * Formats a count of seconds as HH:MM:SS with each part padded to two digits; e.g. 3725 gives
     * seconds 5, total minutes 62, minutes 2 and hours 1, so "01:02:05". Hours are not capped, so
     * 360000 gives "100:00:00".
     */
    public String formatDuration(final long duration) {
        String durationMmSs = "";
        long seconds = duration % 60;
        long totalMinutes = duration / 60;
        long minutes = totalMinutes % 60;
        long hours = totalMinutes / 60;

        durationMmSs = (hours / 10 >= 1 ? "" + hours : "0" + hours) + ":"
                + (minutes / 10 >= 1 ? minutes : "0" + minutes) + ":"
                + (seconds / 10 >= 1 ? seconds : "0" + seconds) + "";

        return durationMmSs;
    }

    @Override
    public void onPause() {
        // HONEYCOMB is API 11, so the closing transition is replaced only on API 12 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            overridePendingTransition(R.anim.activity_open_scale,
                    R.anim.activity_close_translate);
        super.onPause();
    }

}
