package com.zalridex.rmtalkingplayers.util;

/**
 * The app's settings for the MoDUM back end and GCM.
 */
public class DataStore {

    public static final String UV = "rmtalkingplayers";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    // The players request goes to URL + PORT + "/lua/" + UV + "/get_players".
    public static final String URL = "http://primary.example";
    public static final String PORT = ":8080";

    public static final int connect_timeout = 10000;
    public static final int read_timeout = 10000;
}
