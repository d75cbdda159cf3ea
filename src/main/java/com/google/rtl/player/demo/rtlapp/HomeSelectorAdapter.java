/*
 * Supplies a RecyclerView with one ImageButton per Station. onCreateViewHolder inflates
 * home_selector_item and casts its root to ImageButton, so that layout's root must be an
 * ImageButton. onBindViewHolder sets the button's bitmap, an accessibility description built from
 * the station type and name, and a tag holding the Station itself. The list is kept by reference,
 * so later changes to it show up only after the adapter is notified.
 */
package com.google.rtl.player.demo.rtlapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.rtl.player.demo.R;
import com.google.rtl.player.demo.RTL1025;
import com.google.rtl.player.demo.Station;

import java.util.List;

public class HomeSelectorAdapter extends RecyclerView.Adapter<HomeSelectorAdapter.HomeSelectorViewHolder> {

    public List<Station> stations;

    public HomeSelectorAdapter(List<Station> stations) {
        this.stations = stations;
    }

    @Override
    public HomeSelectorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View homeSelectorItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_selector_item, parent, false);
        return new HomeSelectorViewHolder((ImageButton) homeSelectorItem);
    }

    @Override
    public void onBindViewHolder(HomeSelectorViewHolder holder, int position) {
        int totalStationCount = stations.size();
        // The modulo keeps the index inside the list; since getItemCount reports stations.size(),
        // position is already below it and the index equals position.
        Station station = stations.get(position % totalStationCount);
        holder.homeSelectorButton.setImageBitmap(station.Image);

        // Add channel types to content descriptor
        String contentDescriptor = ((station.Type == 1) ? RTL1025.applicationContext.getString(R.string.audio_channel_content_descriptor) : RTL1025.applicationContext.getString(R.string.video_channel_content_descriptor)) + station.Name;
        holder.homeSelectorButton.setContentDescription(contentDescriptor);

        // Code holding the button can read its Station back with getTag().
        holder.homeSelectorButton.setTag(station);
    }

    @Override
    public int getItemCount() {
        return stations.size();
    }

    public static class HomeSelectorViewHolder extends RecyclerView.ViewHolder {
        public ImageButton homeSelectorButton;

        public HomeSelectorViewHolder(ImageButton homeSelectorButton) {
            super(homeSelectorButton);
            this.homeSelectorButton = homeSelectorButton;
        }
    }
}
