package com.pelvolix.realtv.util;

public class Constants {

    /**
     * Separates the fields of a channel line. It is used both as a String.split pattern and as a
     * TextUtils.join separator, so it holds no regex metacharacter, and no name or URL holds it.
     */
    public static final String sSplitter = "<;>";
}
