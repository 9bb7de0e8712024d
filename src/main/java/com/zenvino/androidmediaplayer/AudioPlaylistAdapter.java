/*
 * Presents a cursor of audio media rows in a RecyclerView, or a single placeholder row of view
 * type 10 when the cursor is null or empty. A click on a row or its options view first stores the
 * adapter position in the shared position field. The popup menu's listener and the list click
 * callback can then read that row through getItem or getPosition. swapCursor replaces the cursor
 * and refills the per-column string lists that getList hands out by key.
 */
package com.zenvino.androidmediaplayer;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.AudioItemViewHolder> {

    private static final String TAG = AudioPlaylistAdapter.class.getSimpleName();
    private Context context;
    private Cursor cursor;
    /**
     * Each adapter's own lists, cleared and refilled by its swapCursor. The six lists are filled in
     * one pass, so index i in each refers to the same row.
     */
    private ArrayList<String> paths = new ArrayList<>();
    private ArrayList<String> displayNames = new ArrayList<>();
    private ArrayList<String> artists = new ArrayList<>();
    private ArrayList<String> albums = new ArrayList<>();
    private ArrayList<String> years = new ArrayList<>();
    private ArrayList<String> albumIds = new ArrayList<>();
    private final ListItemClickListener itemClickListener;
    private final PopupMenu.OnMenuItemClickListener menuItemClickListener;
    /**
     * Last clicked adapter position, written by onClick before the menu opens or the listener
     * runs; getItem and getPosition read it.
     */
    private int position;

    public AudioPlaylistAdapter(Context ctx, Cursor c, ListItemClickListener listener,
                              PopupMenu.OnMenuItemClickListener optionListener) {
            context = ctx;
            cursor  = c;
            itemClickListener = listener;
            menuItemClickListener = optionListener;
    }

    /**
     * Lets onCreateViewHolder return the placeholder as an AudioItemViewHolder. Binding never
     * touches its views, because onBindViewHolder returns early for a null cursor or a failed
     * moveToPosition.
     */
    public class EmptyViewHolder extends AudioItemViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    class AudioItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        TextView optionsView;
        public AudioItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.audio_title);
            artistView = itemView.findViewById(R.id.audio_artist);
            durationView = itemView.findViewById(R.id.audio_duration);
            optionsView = itemView.findViewById(R.id.rvOptions);
            itemView.setOnClickListener(this);
            // Both the whole row and the options view route to the same onClick, which tells them
            // apart by comparing the clicked view with optionsView.
            if (optionsView != null) optionsView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending;
            // that value is stored and reported unchanged.
            int pos = getAdapterPosition();
            setPosition(pos);
            if(view == optionsView) {
                PopupMenu menu = new PopupMenu(view.getContext(), view);
                menu.inflate(R.menu.audio_playlist_menu);
                menu.setOnMenuItemClickListener(menuItemClickListener);
                menu.show();
            } else {
                int clickPosition = pos;
                // A null or empty cursor still shows one placeholder row; its click is reported as
                // -1, not 0.
                if (cursor == null || cursor.getCount() == 0)
                    clickPosition = -1;
                itemClickListener.onListItemClick(clickPosition);
            }

        }

    }
    public interface ListItemClickListener{
        void onListItemClick(int position);
    }

    private void setPosition(int pos) { position = pos; }

    /**
     * Repositions the shared cursor to the last clicked position and reads eleven columns from it.
     * Callers must run this after a click has set position, since onBindViewHolder also moves the
     * same cursor.
     */
    public AudioModel getItem() {
        if (cursor == null) return null;
        cursor.moveToPosition(position);
        return new AudioModel(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.YEAR)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE))
        );
    }

    @Override
    public int getItemCount() {
        // A null or empty cursor still yields one row, so the placeholder layout is shown.
        if (cursor == null) return 1;
        else if (cursor.getCount() == 0) return 1;
        else return cursor.getCount();
    }

    /**
     * Type 10 is the marker onCreateViewHolder checks to inflate the placeholder; real rows use
     * the default type from super, which is 0.
     */
    public int getItemViewType(int position) {
        if (cursor == null) {
            return 10;
        } else if (cursor.getCount() == 0) {
            return 10;
        } else {
            return super.getItemViewType(position);
        }
    }

    /**
     * Maps a key to an index, then the index to a list; for example, MediaStore.Audio.Media.ALBUM
     * gives 3 and then albums. The TITLE key returns displayNames, filled from DISPLAY_NAME. An
     * unknown key or a null cursor gives null. The returned list is the field itself, which
     * swapCursor clears and refills.
     */
    public ArrayList<String> getList(String item) {
        if (cursor == null) return null;
        int columnIndex = -1;
        switch (item) {
            case "path":
                columnIndex = 0;
                break;
            case MediaStore.Audio.Media.TITLE:
                columnIndex = 1;
                break;
            case MediaStore.Audio.Media.ARTIST:
                columnIndex = 2;
                break;
            case MediaStore.Audio.Media.ALBUM:
                columnIndex = 3;
                break;
            case MediaStore.Audio.Media.YEAR:
                columnIndex = 4;
                break;
            case MediaStore.Audio.Media.ALBUM_ID:
                columnIndex = 5;
                break;
        }
        switch (columnIndex) {
            case 0:
                Log.d(TAG, "Path size  = " + paths.size());
                return paths;
            case 1:
                return displayNames;
            case 2:
                return artists;
            case 3:
                return albums;
            case 4:
                return years;
            case 5:
                return albumIds;
            default:
                return null;
        }
    }

    public int getPosition() { return position; }

    @Override
    public void onBindViewHolder(AudioItemViewHolder holder, int position) {
        Log.d(TAG, "#" + position);
        if (cursor == null) return;
        // With an empty cursor, moveToPosition(0) fails, so the placeholder row is left as
        // inflated.
        if (!cursor.moveToPosition(position)) return;
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        String duration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));

        holder.titleView.setText(title);
        holder.artistView.setText(artist);
        try {
            // DURATION is in milliseconds. For example, 245000 becomes 245 seconds. A null or
            // non-numeric value throws NumberFormatException, which clears the recycled row's text.
            holder.durationView.setText(MusicUtils.makeTimeString(context, Long.parseLong(duration) / 1000));
        } catch (NumberFormatException e){ e.printStackTrace(); holder.durationView.setText(""); }
    }

    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 10) {
            // The placeholder is inflated with the parent's context, while normal rows use the
            // adapter's stored context.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_audio_view, viewGroup, false);
            return new EmptyViewHolder(view);
        }
        View view = inflater.inflate(R.layout.audio_playlist_item, viewGroup, false);
        return new AudioItemViewHolder(view);
    }

    /**
     * A null argument replaces the cursor but keeps the old lists, and getList then returns null.
     * On an empty cursor, moveToFirst fails and isAfterLast is already true, so the lists end up
     * empty. The loop leaves the cursor after its last row. Unlike the getColumnIndex calls
     * elsewhere, getColumnIndexOrThrow throws IllegalArgumentException if a column is absent.
     */
    public void swapCursor(Cursor c) {
        cursor = c;
        if (cursor != null) {
            paths.clear();
            displayNames.clear();
            artists.clear();
            albums.clear();
            years.clear();
            albumIds.clear();
            cursor.moveToFirst();
            while(! cursor.isAfterLast()) {
                paths.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                displayNames.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)));
                artists.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
                albums.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
                years.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)));
                // ALBUM_ID is stored as a string here, although getItem reads the same column as a
                // long.
                albumIds.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                cursor.moveToNext();

            }
        }
    }

}
