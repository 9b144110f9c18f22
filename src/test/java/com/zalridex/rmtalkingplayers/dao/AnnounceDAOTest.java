/*
 * Tests that AnnounceDAO.get turns an announce XML document served over HTTP into an Announce with
 * its ticker and promo lists and keeps the result in the static AnnounceDAO.currentAnnounce. A
 * document that is not announce XML, a path that is not served, or a stopped server makes get
 * return null and leaves currentAnnounce as it was. The modum rule field supplies the server
 * behind BASE, and the failure test stops that server partway through.
 */
package com.zalridex.rmtalkingplayers.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalridex.rmtalkingplayers.TestDevice;
import com.zalridex.rmtalkingplayers.data.Announce;
import com.zalridex.rmtalkingplayers.data.Splash;
import com.zalridex.rmtalkingplayers.data.Ticker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnounceDAOTest {

    /**
     * Host and port of the primary stub server; every URL fetched in these tests is built on it.
     */
    static final String BASE = "http://primary.example:8080/";

    /**
     * JUnit rule; its server answers the fetches, and calling stopAll on it makes any later fetch
     * fail.
     */
    @Rule
    public final TestDevice.Server modum = new TestDevice.Server();

    @Test
    public void theAnnounceXmlGivesEveryTickerAndPromoWithItsFields() {
        Announce announce = AnnounceDAO.get(BASE + "announce.xml");
        // get also publishes its result as currentAnnounce, and assertSame shows it is the very
        // same object that was returned.
        assertSame(announce, AnnounceDAO.currentAnnounce);

        assertEquals(2, announce._tickerList.size());
        // Text with entities comes in several pieces: each field gets all of them.
        assertEquals("a<b", announce._tickerList.get(0)._data);
        assertEquals("Bale & Ramos sign", announce._tickerList.get(0)._text_EN);
        Ticker ticker = announce._tickerList.get(1);
        assertEquals("t2", ticker._id);
        assertEquals("2027-01-01", ticker._StartDate);
        assertEquals("2027-01-31", ticker._EndDate);
        assertEquals("match", ticker._data);
        assertEquals("Partido", ticker._text_ES);
        assertEquals("Match", ticker._text_EN);

        assertEquals(1, announce._splashList.size());
        Splash promo = announce._splashList.get(0);
        assertEquals("p1", promo._id);
        assertEquals("2026-12-24", promo._EndDate);
        assertEquals("Offer", promo._text_EN);
        assertEquals("http://shop.example/kit?lang=es&size=m", promo._url_ES);
        // Promo URLs may point off the base host, as the Spanish one does, or back onto it, as the
        // English one does.
        assertEquals("http://primary.example:8080/promo_en.html", promo._url_EN);
        // Width and height come back as Integer objects, so they are compared as boxed values.
        assertEquals(Integer.valueOf(320), promo._width);
        assertEquals(Integer.valueOf(480), promo._height);
    }

    @Test
    public void aMalformedDocumentOrAnUnreachableUrlGivesNullAndKeepsTheLastAnnounce() {
        Announce last = AnnounceDAO.get(BASE + "announce.xml");
        // players.json is reachable but is not announce XML, so parsing fails; missing.xml is
        // never served, so the fetch fails.
        assertNull(AnnounceDAO.get(BASE + "players.json"));
        assertNull(AnnounceDAO.get(BASE + "missing.xml"));
        modum.server.stopAll();
        assertNull(AnnounceDAO.get(BASE + "announce.xml"));
        // None of the three failed calls replaced the announce from the first successful fetch.
        assertSame(last, AnnounceDAO.currentAnnounce);
    }
}
