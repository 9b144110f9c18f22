/*
 * Data for one ticker element; a field stays null when its element or id is missing.
 */
package com.zalridex.rmtalkingplayers.data;

public class Ticker {

    public static String TAG = "Ticker";

    public String _id;
    public String _StartDate;
    public String _EndDate;
    public String _data;
    public String _text_ES;
    public String _text_EN;
}
