/*
 * Result of AnnounceDAO.get, which replaces both lists with those the parser collected; both start
 * empty.
 */
package com.zalridex.rmtalkingplayers.data;

import java.util.ArrayList;

public class Announce {
    public static final String TAG = "Announce";

    public String _status;
    public ArrayList<Ticker> _tickerList = new ArrayList<Ticker>();
    public ArrayList<Splash> _splashList = new ArrayList<Splash>();
}
