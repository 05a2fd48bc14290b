/*
 * Binds a Playlist to RecyclerView rows, one row per track built from rowLayoutRes, and marks the
 * row at the playlist's current index bold and selected. Each row's click and context-menu
 * listeners read the holder's adapter position when the event happens and pass it to the screen's
 * listeners. A recycled row therefore reports the position it shows now. setPlaylist swaps the
 * data and redraws every row, and a null playlist gives an empty list.
 */
package com.drarovik.flute;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap on a row and a
 * long press (the row's context menu) go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
  public interface ItemClickListener
  {
    void onItemClick(int position);
  }

  public interface ContextMenuListener
  {
    void onCreateContextMenu(ContextMenu menu, int position);
  }

  static class RowHolder extends RecyclerView.ViewHolder
  {
    final TextView title;
    final TextView description;

    RowHolder(View row)
    {
      super(row);
      // Both views are found once per holder, so binding never searches the row again; the layout
      // in rowLayoutRes must contain row_title and row_description.
      title = (TextView) row.findViewById(R.id.row_title);
      description = (TextView) row.findViewById(R.id.row_description);
    }
  }

  private final Context context;
  private final ItemClickListener itemClickListener;
  private final ContextMenuListener contextMenuListener;
  private final int rowLayoutRes;
  private Playlist playlist;

  public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
    ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
  {
    this.context = context;
    this.itemClickListener = itemClickListener;
    this.contextMenuListener = contextMenuListener;
    this.playlist = playlist;
    this.rowLayoutRes = rowLayoutRes;
  }

  void setPlaylist(Playlist playlist)
  {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  AudioItem getItem(int position)
  {
    return playlist == null ? null : playlist.getItem(position);
  }

  @Override
  public int getItemCount()
  {
    return playlist == null ? 0 : playlist.size();
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
    final RowHolder holder = new RowHolder(row);
    row.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        // The position is read at tap time because the holder is reused for other rows; during a
        // list change it can be RecyclerView.NO_POSITION, which is passed on unchanged.
        itemClickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
    {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
        contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position)
  {
    // RecyclerView binds only positions below getItemCount, which is 0 for a null playlist, so
    // playlist is set here.
    AudioItem item = playlist.getItem(position);
    boolean current = position == playlist.getCurrentIndex();
    holder.title.setText(item.title);
    // NORMAL is set explicitly because a recycled holder keeps the bold of the row it showed
    // before; setSelected below is reset the same way.
    holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    holder.description.setText(item.description);
    holder.itemView.setSelected(current);
  }
}
