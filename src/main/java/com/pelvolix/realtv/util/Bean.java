package com.pelvolix.realtv.util;

public class Bean {

    private String name;
    private String logo;

    /**
     * One channel row: its name and the logo URL handed to Glide.
     */
    public Bean(String name, String logo) {
        this.name = name;
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }
}
