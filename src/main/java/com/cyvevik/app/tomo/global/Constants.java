package com.cyvevik.app.tomo.global;

import android.os.Environment;

public class Constants {

    /**
     * The folder the movies are made in, with a trailing separator.
     */
    public static String getTomoBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tomo/";
    }
}
