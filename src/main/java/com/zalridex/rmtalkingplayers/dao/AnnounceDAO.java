package com.zalridex.rmtalkingplayers.dao;

import com.zalridex.rmtalkingplayers.data.Announce;
import com.zalridex.rmtalkingplayers.data.AnnounceHandler;
import com.zalridex.rmtalkingplayers.data.ParsedAnnounceDataSet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AnnounceDAO {
    /* debug */
    private static final String TAG = "AnnounceDAO";

    public static Announce currentAnnounce = null;
    protected static int lastErrorCode = 0;

    public static final int error() {
        lastErrorCode = 0;
        return 0;
    }

    /**
     * Downloads and parses the announce XML at strUrl. Returns the new Announce, which is also
     * stored in currentAnnounce, or null if any step throws.
     */
    public static Announce get(String strUrl) {
        lastErrorCode = 0;

        Announce ret = null;

        try {
            /* Get a SAXParser from the SAXPArserFactory. */
            URL url = new URL(strUrl);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // AnnounceHandler matches on localName, which only a namespace-aware parser fills in.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();
            /* Do not resolve external entities from the downloaded document. */
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both features must be set before parse() runs to take effect.
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            /* Create a new ContentHandler and apply it to the XML-Reader */
            AnnounceHandler handler = new AnnounceHandler();
            xr.setContentHandler(handler);

            /* Parse the xml-data from our URL. */
            try (Reader isr = new InputStreamReader(url.openStream())) {
                InputSource is = new InputSource();
                is.setCharacterStream(isr);
                xr.parse(is);
            }

            ParsedAnnounceDataSet parsedDataSet = handler.getParsedData();
            // currentAnnounce is assigned only after parse() has returned normally.
            currentAnnounce = new Announce();
            currentAnnounce._splashList = parsedDataSet.getExtractedSplashs();
            currentAnnounce._tickerList = parsedDataSet.getExtractedTickers();
            ret = currentAnnounce;
        } catch (Exception e) {
            e.printStackTrace();

            // A failed download or parse leaves currentAnnounce holding the last successful
            // result; only the return value becomes null.
            lastErrorCode = 0;
            ret = null;
        }

        return ret;
    }
}
