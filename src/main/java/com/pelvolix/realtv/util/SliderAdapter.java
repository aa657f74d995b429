/*
 * Displays a list of slides in a RecyclerView. Each slide inflates the slide_item_container layout
 * into a holder, and the holder loads the item's image string with Glide into a rounded image
 * view.
 */
package com.pelvolix.realtv.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.pelvolix.realtv.R;

import java.util.List;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewerHolder> {

    /**
     * The caller's list is kept by reference, so later changes to it show up in getItemCount and
     * binding.
     */
    private List<SliderItem>  sliderItems;

    public SliderAdapter(List<SliderItem> sliderItems){
        this.sliderItems = sliderItems;
    }

    @NonNull
    @Override
    public SliderViewerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SliderViewerHolder(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.slide_item_container, parent, false)
        );
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewerHolder holder, int position) {
        // position comes from RecyclerView and lies within 0 to size minus one.
        holder.setImage(sliderItems.get(position));
    }

    @Override
    public int getItemCount() {
        return sliderItems.size();
    }

    class SliderViewerHolder extends RecyclerView.ViewHolder{
        private RoundedImageView imageView;

        SliderViewerHolder(@NonNull View itemView) {
            super(itemView);
            // The view lookup runs once per holder, and recycled holders reuse it.
            imageView = itemView.findViewById(R.id.imageSlide);
        }

        void setImage(SliderItem sliderItem){
            // The tv drawable shows both while loading and when the load fails.
            Glide.with(this.itemView)
                    .load(sliderItem.getImage())
                    .error(R.drawable.tv)
                    .placeholder(R.drawable.tv)
                    .into(imageView);
        }

    }
}
