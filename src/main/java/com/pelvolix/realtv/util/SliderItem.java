/*
 * Holds one slide's image string, which the adapter passes to Glide's load.
 */
package com.pelvolix.realtv.util;

public class SliderItem {

    private String image;

    public SliderItem(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
