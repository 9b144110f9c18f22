/*
 * Collects the tickers and splashes a parse produces, in document order. The getters return the
 * live lists themselves, which AnnounceDAO places directly into Announce.
 */
package com.zalridex.rmtalkingplayers.data;

import java.util.ArrayList;

public class ParsedAnnounceDataSet {
    private ArrayList<Ticker> tickerList = new ArrayList<Ticker>();
    private ArrayList<Splash> splashList = new ArrayList<Splash>();

    /**
     * Package-private, so only code in this package, such as AnnounceHandler, can create one.
     */
    ParsedAnnounceDataSet(){}

    public ArrayList<Ticker> getExtractedTickers() {
        return tickerList;
    }

    /**
     * Appends rather than replaces, so duplicates are kept.
     */
    public void setExtractedTicker(Ticker extracted) {
        this.tickerList.add(extracted);
    }


    public ArrayList<Splash> getExtractedSplashs() {
        return splashList;
    }

    public void setExtractedSplash(Splash extracted) {
        this.splashList.add(extracted);
    }

}
