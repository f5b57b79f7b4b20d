/*
 * Shows each track of a Playlist in a row inflated from the given layout resource. The title is
 * bold on the current track, and a status line joins the playlist's playback state with the
 * track's state in the "audio_cache.dat" cache. Clicks and context-menu requests on a row go to
 * the listeners with the row's adapter position, read when the event happens. A null playlist
 * shows no rows, and setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev625086.app610955;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The rows of a playlist: each track's title, the playback state on the current track, and the
 * track's state in the shared audio cache.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Finds the row's title and status views once per inflated row, so binding a recycled row does
	 * not search the view tree again.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			status = (TextView) itemView.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * The list shown; it may be null, and then getItemCount reports zero rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with attachToRoot false lets the RecyclerView add the row itself while the
		// parent's layout params still apply.
		final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time rather than captured here, because a recycled
				// holder shows different positions over its life; it is NO_POSITION (-1) while the
				// row is being removed.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		// Only the current track gets a bold title and the playback state's name, for example
		// "Playing".
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		holder.title.setTypeface(Typeface.defaultFromStyle(current ? Typeface.BOLD : Typeface.NORMAL));
		StringBuilder status = new StringBuilder();
		if (current) {
			status.append(playlist.playbackState.name());
		}
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// With no cache loaded, every row is treated as NONE.
		CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
		// DOWNLOADED is shown only while the cache holds the item as downloaded.
		if (state == CacheItem.CacheState.DOWNLOADED && !cache.isDownloaded(item.uri)) {
			state = CacheItem.CacheState.NONE;
		}
		// A cache state that only mirrors the playback state shown is not repeated.
		if (state != CacheItem.CacheState.NONE && state != CacheItem.CacheState.READY
				&& !state.name().equalsIgnoreCase(status.toString())) {
			// Example: the current track is playing while its cache state is DOWNLOADING, which
			// gives "Playing · downloading". If the status is "Paused" and the cache state is
			// PAUSED, nothing is added because the names match ignoring case.
			status.append(status.length() > 0 ? " · " : "").append(state.name().toLowerCase(Locale.US));
		}
		holder.status.setText(status);
		// An empty status is hidden with GONE, so the row shrinks to the title alone.
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
