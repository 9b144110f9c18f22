/*
 * Turns an announcement XML feed into Ticker and Splash objects collected in a
 * ParsedAnnounceDataSet. startElement raises a boolean flag for each recognised element name and,
 * on ticker or promo, creates the object and takes its id attribute. characters writes the
 * element's text into the field chosen by the raised flags. endElement lowers the flag and, on a
 * closing ticker or promo, appends the finished object. Elements are matched on localName, so the
 * parser must be namespace-aware. Read getParsedData only after parse has returned.
 */
package com.zalridex.rmtalkingplayers.data;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AnnounceHandler extends DefaultHandler {

    /**
     * Each flag is true from its element's start tag to its end tag. Same-named elements at any
     * depth toggle the same flag.
     */
    private boolean in_outertag = false;
    private boolean in_innertag = false;
    private boolean in_AnnounceList = false;
    private boolean in_tickers = false;
    private boolean in_ticker = false;
    private boolean in_StartDate = false;
    private boolean in_EndDate = false;
    private boolean in_data = false;
    private boolean in_text_ES = false;
    private boolean in_text_EN = false;

    /**
     * Promo-side flags; characters reads them only while in_promos is true.
     */
    private boolean in_promos = false;
    private boolean in_promo = false;
    private boolean in_url_ES = false;
    private boolean in_url_EN = false;
    private boolean in_width = false;
    private boolean in_height = false;

    /**
     * Replaced by startDocument, so each parse begins with empty lists.
     */
    private ParsedAnnounceDataSet myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    /**
     * The ticker or promo under construction: created at its start tag and appended at its end
     * tag. Field text arriving outside one is dropped, because characters checks in_ticker or
     * in_promo first.
     */
    private Ticker ticker;
    private Splash splash;
    // The current element's text: a parser may hand it in several pieces, for example around an
    // entity.
    private final StringBuilder text = new StringBuilder();

    /**
     * Returns the set from the most recent parse; called mid-parse it holds only the objects
     * closed so far.
     */
    public ParsedAnnounceDataSet getParsedData() {
        return this.myParsedAnnounceDataSet;
    }

    @Override
    public void startDocument() throws SAXException {
        // A new set per document keeps a reused handler from mixing results, though the boolean
        // flags are not reset here.
        this.myParsedAnnounceDataSet = new ParsedAnnounceDataSet();
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        // Clearing at every start tag keeps one field's text from running into the next field's
        // value.
        this.text.setLength(0);
        if (localName.equals("outertag")) {
            this.in_outertag = true;
        } else if (localName.equals("innertag")) {
            this.in_innertag = true;
        } else if (localName.equals("AnnounceList")) {
            this.in_AnnounceList = true;
        } else if (localName.equals("tickers")) {
            this.in_tickers = true;
        } else if (localName.equals("promos")) {
            this.in_promos = true;
        } else if (localName.equals("ticker")) {
            this.ticker = new Ticker();
            this.in_ticker = true;
            // SAX getValue returns null when the attribute is absent, leaving _id null.
            String attrValue = atts.getValue("id");
            this.ticker._id = attrValue;
        } else if (localName.equals("promo")) {
            this.in_promo = true;
            this.splash = new Splash();
            String attrValue = atts.getValue("id");
            this.splash._id = attrValue;
        } else if (localName.equals("StartDate")) {
            this.in_StartDate = true;
        } else if (localName.equals("EndDate")) {
            this.in_EndDate = true;
        } else if (localName.equals("data")) {
            this.in_data = true;
        } else if (localName.equals("text_ES")) {
            this.in_text_ES = true;
        } else if (localName.equals("text_EN")) {
            this.in_text_EN = true;
        } else if (localName.equals("url_ES")) {
            this.in_url_ES = true;
        } else if (localName.equals("url_EN")) {
            this.in_url_EN = true;
        } else if (localName.equals("width")) {
            this.in_width = true;
        } else if (localName.equals("height")) {
            this.in_height = true;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // The text buffer is left as is here; the next start tag clears it.
        if (localName.equals("outertag")) {
            this.in_outertag = false;
        } else if (localName.equals("innertag")) {
            this.in_innertag = false;
        } else if (localName.equals("AnnounceList")) {
            this.in_AnnounceList = false;
        } else if (localName.equals("tickers")) {
            this.in_tickers = false;
        } else if (localName.equals("ticker")) {
            this.in_ticker = false;
            // Tickers are appended in document order; one with no field elements is still added,
            // with null fields.
            this.myParsedAnnounceDataSet.setExtractedTicker(ticker);
        } else if (localName.equals("promos")) {
            this.in_promos = false;
        } else if (localName.equals("promo")) {
            this.in_promo = false;
            // Promos are appended in document order, whatever fields they were given.
            this.myParsedAnnounceDataSet.setExtractedSplash(splash);
        } else if (localName.equals("StartDate")) {
            this.in_StartDate = false;
        } else if (localName.equals("EndDate")) {
            this.in_EndDate = false;
        } else if (localName.equals("data")) {
            this.in_data = false;
        } else if (localName.equals("text_ES")) {
            this.in_text_ES = false;
        } else if (localName.equals("text_EN")) {
            this.in_text_EN = false;
        } else if (localName.equals("url_ES")) {
            this.in_url_ES = false;
        } else if (localName.equals("url_EN")) {
            this.in_url_EN = false;
        } else if (localName.equals("width")) {
            this.in_width = false;
        } else if (localName.equals("height")) {
            this.in_height = false;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // The tickers branch is tested first, so if both in_tickers and in_promos were true the
        // text would go to the ticker.
        if (this.in_tickers) {
            if (this.in_ticker) {
                if (this.in_StartDate) {
                    // Each chunk is appended and the whole buffer is reassigned, so after the last
                    // chunk the field holds the full text: chunks "A", "&", "B" give "A", then
                    // "A&", then "A&B".
                    ticker._StartDate = text.append(ch, start, length).toString();
                } else if (this.in_EndDate) {
                    ticker._EndDate = text.append(ch, start, length).toString();
                } else if (this.in_data) {
                    ticker._data = text.append(ch, start, length).toString();
                } else if (this.in_text_ES) {
                    ticker._text_ES = text.append(ch, start, length).toString();
                } else if (this.in_text_EN) {
                    ticker._text_EN = text.append(ch, start, length).toString();
                }
            }
        } else if (this.in_promos) {
            // Text is stored only inside a promo within promos; elements with the same names
            // elsewhere are ignored.
            if (this.in_promo) {
                if (this.in_StartDate) {
                    splash._StartDate = text.append(ch, start, length).toString();
                } else if (this.in_EndDate) {
                    splash._EndDate = text.append(ch, start, length).toString();
                } else if (this.in_data) {
                    splash._data = text.append(ch, start, length).toString();
                } else if (this.in_text_ES) {
                    splash._text_ES = text.append(ch, start, length).toString();
                } else if (this.in_text_EN) {
                    splash._text_EN = text.append(ch, start, length).toString();
                } else if (this.in_url_ES) {
                    splash._url_ES = text.append(ch, start, length).toString();
                } else if (this.in_url_EN) {
                    splash._url_EN = text.append(ch, start, length).toString();
                } else if (this.in_width) {
                    // The value is parsed again on every chunk: chunks "12" and "0" give 12, then
                    // 120. Text with spaces or non-digits raises NumberFormatException, which ends
                    // the whole parse.
                    splash._width = Integer.parseInt(text.append(ch, start, length).toString());
                } else if (this.in_height) {
                    // Same rule as width: the element text must be a plain integer.
                    splash._height = Integer.parseInt(text.append(ch, start, length).toString());
                }
            }
        }
    }
}
