/*
 * Tests VAST parsing from an XML string through XmlLoader.extractDocument and
 * VASTParser.parseDocument, then the models built from the result: conversion to VASTInline, media
 * choice in AdSelector and percent skip offsets. The first test uses one document that holds a
 * wrapper ad and an inline video ad. The second shows that a root element other than VAST throws
 * IllegalArgumentException.
 */
package com.pelrorio.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelrorio.core.android.net.XmlLoader;
import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTSkipOffset;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class VASTParserTest {

    /**
     * Encodes the XML as UTF-8 bytes and parses it in memory, with no network.
     */
    private static List<VASTAd> parse(String xml) throws Exception {
        return VASTParser.parseDocument(XmlLoader.extractDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void readsInlineAdsAndSkipsWrappersAndUnknownEvents() throws Exception {
        List<VASTAd> ads = parse("<VAST version='3.0'><Ad id='w'><Wrapper/></Ad><Ad id='v' adType='video'><InLine>"
                + "<Creatives><Creative><Linear skipoffset='25%'><Duration>00:01:02.5</Duration>"
                + "<TrackingEvents><Tracking event='acceptInvitation'>x</Tracking><Tracking event='midpoint'> m </Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type='video/mp4' width='1280' height='720'>land</MediaFile>"
                + "<MediaFile type='video/mp4' width='720' height='1280'>port</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");

        // Both Ad elements are parsed into ads, but toVASTInline keeps only the InLine one.
        List<VASTInline> inline = VASTInline.toVASTInline(ads);
        assertEquals(2, ads.size());
        assertEquals(1, inline.size());
        VASTInline ad = inline.get(0);
        // 00:01:02.5 is 62 s plus 500 ms, so 62500 ms.
        assertEquals(62500, ad.duration);
        assertTrue(ad.isVideo());
        assertFalse(ad.isVoice());
        // The tracking text " m" with its spaces is trimmed to "m".
        assertEquals("[m]", ad.getTracking(VASTEvent.midpoint).toString());
        // The acceptInvitation event is dropped, which leaves only midpoint in tracking.
        assertEquals(1, ad.tracking.size());

        AdSelector selector = new AdSelector();
        selector.ad = ad;
        // getMedia(true) picks the 720x1280 file "port", and getMedia(false) picks the 1280x720
        // file "land".
        assertEquals("port", selector.getMedia(true).url);
        assertEquals("land", selector.getMedia(false).url);
        // The document has no click-through, so getOpenLink gives null.
        assertNull(selector.getOpenLink());

        // 25% is read as a percent of the duration. With 10000 ms it is 2500, so 2400 is before
        // the offset and 2500 reaches it; with a duration of 0 the event never happens.
        assertTrue(ad.skipoffset.percent);
        assertFalse(VASTSkipOffset.eventHappened(ad.skipoffset, 2400, 10000));
        assertTrue(VASTSkipOffset.eventHappened(ad.skipoffset, 2500, 10000));
        assertFalse(VASTSkipOffset.eventHappened(ad.skipoffset, 2500, 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesADocumentThatIsNotVast() throws Exception {
        parse("<html/>");
    }
}
