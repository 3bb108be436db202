/*
 * Feeds a RecyclerView a growing list of image URLs. It inflates one thumbnail item layout per row
 * and loads each URL into that row's ImageView with Glide. Items are only appended, and each
 * append reports the exact inserted position.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quarero.mkd.R;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter {

    private List<String> thumbnails = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;

    public ThumbnailAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        return thumbnails.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThumbnailHolder(inflater.inflate(R.layout.frame_thumb_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The instanceof check guards the cast, since the adapter is declared with the raw
        // ViewHolder type.
        if (holder instanceof ThumbnailHolder)
            Glide.with(context).load(thumbnails.get(pos)).into(((ThumbnailHolder) holder).thumbnail);
    }

    public void addThumbnail(String url) {
        thumbnails.add(url);
        // Notifying only the new last position, for example 2 after the third add, lets
        // RecyclerView insert one row instead of rebinding them all.
        notifyItemInserted(thumbnails.size() - 1);
    }

    private final class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        ThumbnailHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.frame_thumb);
        }
    }
}
