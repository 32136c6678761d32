/*
 * Binds a Playlist's tracks to RecyclerView rows. Row count and lookups go through the playlist
 * held in a field, which setPlaylist swaps before rebinding every row. Each bound row is activated
 * when its position equals the playlist's current index, and its status icon follows the
 * playlist's playbackState. Row holders pass taps and context-menu creation to the two listeners,
 * together with the holder's adapter position at that moment.
 */
package com.belrelix.smhamobeka;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each; the current track's row is highlighted and marked
 * playing or paused. A tap and the row's context menu are handed to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener click;
	private final OnItemMenuListener menu;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; it may be null, and then the adapter shows no
	 * rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener click, OnItemMenuListener menu, Playlist playlist,
			@LayoutRes int rowLayout) {
		this.context = context;
		this.click = click;
		this.menu = menu;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A whole-list change is signalled because the new playlist can differ in size and order;
		// without it the RecyclerView would keep the old rows.
		notifyDataSetChanged();
	}

	/** The track at a position, or null for no playlist or a bad position. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; the parent only
		// supplies the layout params.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Returning early leaves a recycled row showing whatever it was last bound to.
		if (item == null) {
			return;
		}
		// An empty or null title falls back to the uri, so a track titled "" with uri "tone.mp3"
		// shows "tone.mp3".
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
		// Only the playlist's current index is activated, so moving to another track needs a
		// rebind before the old row's highlight clears.
		boolean current = playlist.getCurrentIndex() == position;
		holder.itemView.setActivated(current);
		AudioService.PlaybackState state = playlist.playbackState;
		// Paused shows the pause icon. Any state other than Stopped, such as Playing, shows the
		// play icon. A row that is not current, or a Stopped playlist, hides the icon; the hide is
		// needed because holders are reused.
		if (current && state == AudioService.PlaybackState.Paused) {
			holder.status.setImageResource(R.drawable.ic_pause);
			holder.status.setVisibility(View.VISIBLE);
		} else if (current && state != AudioService.PlaybackState.Stopped) {
			holder.status.setImageResource(R.drawable.ic_play);
			holder.status.setVisibility(View.VISIBLE);
		} else {
			holder.status.setVisibility(View.GONE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final ImageView status;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_row_title);
			description = row.findViewById(R.id.track_row_description);
			status = row.findViewById(R.id.track_row_status);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is
					// changing, and the listener receives that value as it is.
					click.onItemClick(getAdapterPosition());
				}
			});
			row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo info) {
					menu.onCreateItemMenu(contextMenu, getAdapterPosition());
				}
			});
		}
	}
}
