package com.zendevio;

import com.zendevio.ad.BaseAd;
import com.zendevio.ad.MarkupAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseParserTest {

    private final ServerResponseParser parser = new ServerResponseParser();

    @Test
    public void parsesMarkupCreativeWithItsBeacons() {
        AdList ads = parser.parse("{\"creatives\":[{\"markup\":\"<b>ad</b>\",\"click_url\":\"http://c\","
                + "\"beacons\":{\"AD_LOAD\":\"http://l\",\"AD_SHOW\":\"http://s\"}}]}");
        assertEquals(1, ads.size());
        BaseAd ad = ads.get(0);
        assertTrue(ad instanceof MarkupAd);
        assertEquals("<b>ad</b>", ((MarkupAd) ad).getHtml());
        assertEquals("http://l", ad.getImpressions().get(AdState.AD_LOAD));
        assertEquals("http://s", ad.getImpressions().get(AdState.AD_SHOW));
        assertNull(ad.getImpressions().get(AdState.AD_VIEW));
    }

    @Test
    public void noCreativesOrNoBodyIsNoAd() {
        assertNull(parser.parse("{\"creatives\":[]}"));
        assertNull(parser.parse(null));
    }

    @Test
    public void malformedCreativeKeepsTheAdsParsedBefore() {
        AdList ads = parser.parse("{\"creatives\":[{\"markup\":\"x\"}, 5]}");
        assertEquals(1, ads.size());
    }
}
