/*
 * Feeds a RecyclerView with playlists, including a placeholder row for an empty list. A null list
 * gives zero rows; an empty list gives one row of view type 10, which inflates the empty layout
 * and binds "Click to import". Tapping a row stores its adapter position in position before
 * anything else, then either opens the playlist popup menu when the options view was tapped or
 * reports the tap to ListItemClickListener, with -1 for the placeholder. getItem reads that stored
 * position, so the popup listener can fetch the playlist whose menu was opened.
 */
package com.zenvino.androidmediaplayer;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class AudioBrowsePlaylistAdapter extends RecyclerView.Adapter<AudioBrowsePlaylistAdapter.AudioItemViewHolder>{

    private Context context;
    private List<Playlist> playlists;
    private final ListItemClickListener itemClickListener;
    private static final String logTag = "AudioBrowsePlaylistAdapter";
    private final PopupMenu.OnMenuItemClickListener popupMenuListener;
    /**
     * Last tapped row, set by the view holder's onClick; starts at 0.
     */
    public int position;



    private void setPosition(int position) {
        this.position = position;
    }

    /**
     * Replaces the whole list and rebinds every row; passing null leaves zero rows.
     */
    void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    /**
     * Uses the position saved by the last tap, so it returns the playlist whose row or menu was
     * last touched.
     */
    public Playlist getItem() {
        if(playlists != null)
            return playlists.get(position);
        return null;
    }

    @Override
    public int getItemCount() {
        if(playlists == null)
            return 0;
        // An empty list still reports one row so the placeholder has a slot: 3 playlists give 3,
        // an empty list gives 1.
        return playlists.size() > 0 ? playlists.size() : 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(playlists == null) {
            // Type 10 marks the placeholder, checked in onCreateViewHolder; ordinary rows get the
            // default type from super, which is 0.
            return 10;
        }

        Log.d(logTag,"totalCounts = " + playlists.size());

        if(playlists.size() == 0) {
            return 10;
        } else {
            return super.getItemViewType(position);
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Interface to be implemented by the containing object to handle clicks on RecyclerView items
     */
    public interface ListItemClickListener{
        void onListItemClick(int position);
    }

    public AudioBrowsePlaylistAdapter(Context context, ListItemClickListener itemClickListener, PopupMenu.OnMenuItemClickListener popupMenuListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.popupMenuListener = popupMenuListener;
    }

    @Override
    public void onBindViewHolder(AudioItemViewHolder holder, int position) {
        //Update views with data
        Log.d(logTag, "#" + position);
        if (playlists != null && playlists.size() > 0) {
            Playlist currPl = playlists.get(position);
            holder.titleView.setText(currPl.getName());
            // Both the title and artist views show the playlist name.
            holder.artistView.setText(currPl.getName());
        } else {
            holder.titleView.setText("Click to import");
            holder.artistView.setText("No data");
        }
    }

    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutIdForListItem = R.layout.audio_playlist_item;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        Log.d(logTag,"In = " + logTag);

        // The placeholder holder is still an AudioItemViewHolder, so onBindViewHolder can set its
        // title and artist text the same way.
        if(viewType == 10) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_audio_view,parent,false);
            EmptyViewHolder viewHolder = new EmptyViewHolder(view);
            Log.d(logTag,"Empty View returned!");
            return viewHolder;
        } else {
            view = inflater.inflate(layoutIdForListItem, parent, false);
            return new AudioItemViewHolder(view);
        }

    }

    public class EmptyViewHolder extends AudioItemViewHolder {

        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    static String getLogTag() {
        return logTag;
    }

    /**
     * Cache of the children views for a list item
     */
    class AudioItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView titleView;
        TextView artistView;
        TextView durationView;
        TextView optionsView;

        /**
         * Constructor that will configure a view that displays a single list item.
         * @param itemView : Represents an audio item in the RecyclerView
         */
        public AudioItemViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.audio_title);
            artistView = itemView.findViewById(R.id.audio_artist);
            durationView = itemView.findViewById(R.id.audio_duration);
            optionsView = itemView.findViewById(R.id.rvOptions);
            itemView.setOnClickListener(this);
            // Layouts without an options view only get the whole-row click.
            if(optionsView !=null) {
                optionsView.setOnClickListener(this);
                Log.d(getLogTag(),"R V options");
            } else {
                Log.d(getLogTag(),"No R V options");
            }
        }

        @Override
        public void onClick(View v) {
            // During layout changes this can be RecyclerView.NO_POSITION, which is -1: such a
            // tap is dropped.
            int position = getAdapterPosition();
            if(position == RecyclerView.NO_POSITION) return;
            // Saved before the popup opens so that getItem, called from the menu listener, sees
            // this row.
            setPosition(position);
            if(v == optionsView) {
                PopupMenu popupMenu = new PopupMenu(v.getContext(),v);

                popupMenu.inflate(R.menu.playlist_menu);
                popupMenu.setOnMenuItemClickListener(popupMenuListener);
                popupMenu.show();
            } else {
                // A tap on the placeholder row is reported as -1 instead of its real position 0.
                if(playlists.size() == 0) {
                    itemClickListener.onListItemClick(-1);
                } else {
                    itemClickListener.onListItemClick(position);
                }
            }

            Log.d(getLogTag(), "Current item position = " + position);
        }
    }

}
