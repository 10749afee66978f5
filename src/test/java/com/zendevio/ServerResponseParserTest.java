/*
 * Checks what ServerResponseParser builds from an ad server body: creatives with markup become
 * MarkupAds carrying their beacon URLs, an empty, missing or non-ad body gives null, and a
 * malformed creative keeps the ads parsed before it. One test also checks that links which resolve
 * to no activity start nothing when clicked or loaded in an ad's WebView.
 */
package com.zendevio;

import android.app.Application;
import android.view.LayoutInflater;
import android.webkit.WebView;

import com.zendevio.ad.BaseAd;
import com.zendevio.ad.MarkupAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseParserTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own parser.
     */
    private final ServerResponseParser parser = new ServerResponseParser();

    @Test
    public void parsesMarkupCreativeWithItsBeacons() {
        AdList ads = parser.parse("{\"creatives\":[{\"markup\":\"<b>ad</b>\",\"click_url\":\"http://c\","
                + "\"beacons\":{\"AD_LOAD\":\"http://l\",\"AD_SHOW\":\"http://s\"}}]}");
        assertEquals(1, ads.size());
        BaseAd ad = ads.get(0);
        assertTrue(ad instanceof MarkupAd);
        assertEquals("<b>ad</b>", ((MarkupAd) ad).getHtml());
        // Beacon names in the JSON map to AdState keys; a state with no beacon, such as AD_VIEW,
        // gives null.
        assertEquals("http://l", ad.getImpressions().get(AdState.AD_LOAD));
        assertEquals("http://s", ad.getImpressions().get(AdState.AD_SHOW));
        assertNull(ad.getImpressions().get(AdState.AD_VIEW));
    }

    @Test
    public void noCreativesOrNoBodyIsNoAd() {
        // An empty creatives array and a null body both give null, not an empty list.
        assertNull(parser.parse("{\"creatives\":[]}"));
        assertNull(parser.parse(null));
    }

    @Test
    public void aBodyThatHoldsNoAdObjectIsNoAd() {
        // Plain text, an HTML error page and JSON without creatives all give null.
        assertNull(parser.parse("Service Unavailable"));
        assertNull(parser.parse("<html><body>Bad gateway</body></html>"));
        assertNull(parser.parse("{\"error\":\"busy\"}"));
    }

    @Test
    public void adLinksThatLeadNowhereOpenNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no activity resolves throws instead
        // of being recorded.
        shadowOf(app).checkActivities(true);
        AdList ads = parser.parse("{\"creatives\":[{\"payload\":{\"title\":\"No link\"}},{\"markup\":\"<a href='nowhere:x'>ad</a>\"}]}");
        StreamController stream = new StreamController();
        // The first creative has a payload but no link, so clicking it must start nothing.
        stream.adClicked(ads.get(0), app, 0);
        WebView web = (WebView) stream.getAdView(LayoutInflater.from(app), null, ads.get(1), 1).findViewWithTag("webview");
        // Returning true means the WebView does not load the nowhere link itself, and the next
        // line shows nothing was started in its place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nowhere:x"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void malformedCreativeKeepsTheAdsParsedBefore() {
        // The second element is a number, not an object; parsing keeps the one creative read
        // before it.
        AdList ads = parser.parse("{\"creatives\":[{\"markup\":\"x\"}, 5]}");
        assertEquals(1, ads.size());
    }
}
