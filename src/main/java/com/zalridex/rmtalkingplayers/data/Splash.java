/*
 * Data for one promo element: text as strings, width and height as boxed integers, each null if
 * its element is missing.
 */
package com.zalridex.rmtalkingplayers.data;

public class Splash {
    public static String TAG = "Splash";

    public String _id;
    public String _StartDate;
    public String _EndDate;
    public String _data;
    public String _text_ES;
    public String _text_EN;
    public String _url_ES;
    public String _url_EN;
    public Integer _width;
    public Integer _height;
}
