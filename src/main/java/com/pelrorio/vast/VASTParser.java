/*
 * Turns a parsed DOM Document of VAST XML into a list of VASTAd, one per direct Ad child of the
 * VAST root, in document order. For each Ad with an InLine child, parseInline fills one VASTInline
 * from AdSystem, Impression, Creatives and Extensions, and hands Linear and Companion elements to
 * parseLinear and parseCompanion. Lookups go through children and child, which match only direct
 * element children by exact name and give an empty list or null for a null parent, so a missing
 * section is skipped. Empty URLs are dropped, and unreadable sizes become 0.
 */
package com.pelrorio.vast;

import com.pelrorio.vast.model.VASTAd;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTEvent;
import com.pelrorio.vast.model.VASTInline;
import com.pelrorio.vast.model.VASTMedia;
import com.pelrorio.vast.model.VASTSkipOffset;
import com.pelrorio.vast.model.VASTVideoClicks;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Ad elements of a VAST document (InLine ads; a wrapper gives an ad without inline).
 */
public class VASTParser {

    public static List<VASTAd> parseDocument(Document document) {
        Element root = document.getDocumentElement();
        // A root of any other name throws, so the caller never gets a partial list.
        if (root == null || !"VAST".equals(root.getNodeName()))
            throw new IllegalArgumentException("Not a VAST document: " + (root == null ? null : root.getNodeName()));

        List<VASTAd> ads = new ArrayList<>();
        for (Element ad : children(root, "Ad")) {
            Element inline = child(ad, "InLine");
            // An Ad without InLine still gets an entry, with a null inline.
            ads.add(new VASTAd(ad.getAttribute("id"), inline == null ? null : parseInline(ad, inline)));
        }
        return ads;
    }

    private static VASTInline parseInline(Element ad, Element element) {
        VASTInline inline = new VASTInline();
        inline.id = ad.getAttribute("id");
        // A missing adType stays null rather than the empty string that getAttribute gives.
        inline.type = ad.hasAttribute("adType") ? ad.getAttribute("adType") : null;
        inline.adSystem = text(child(element, "AdSystem"));
        for (Element impression : children(element, "Impression"))
            addUrl(inline.impressions, text(impression));

        Element creatives = child(element, "Creatives");
        // Data from every Creative goes into the one inline. A later Linear replaces the skip
        // offset and, when it has them, the duration, video clicks and click tracking, while media
        // files and other tracking URLs add up.
        for (Element creative : children(creatives, "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear != null)
                parseLinear(inline, linear);
            for (Element companion : children(child(creative, "CompanionAds"), "Companion"))
                parseCompanion(inline, companion);
        }

        for (Element extension : children(child(element, "Extensions"), "Extension")) {
            String type = extension.getAttribute("type");
            // Extensions are keyed by type, so a later Extension of the same type replaces an
            // earlier one.
            inline.extensions.put(type, new VASTExtension(type, text(extension)));
        }
        return inline;
    }

    private static void parseLinear(VASTInline inline, Element linear) {
        // A missing skipoffset gives an empty attribute, which parse turns into null.
        inline.skipoffset = VASTSkipOffset.parse(linear.getAttribute("skipoffset"));
        String duration = text(child(linear, "Duration"));
        // For example, "00:00:30.500" becomes 30500 ms; without a Duration the field keeps its
        // earlier value.
        if (duration != null && !duration.isEmpty())
            inline.duration = VASTSkipOffset.parseTime(duration);

        for (Element tracking : children(child(linear, "TrackingEvents"), "Tracking")) {
            try {
                // valueOf is case-sensitive and throws for names outside VASTEvent; such Tracking
                // elements are skipped.
                addTracking(inline, VASTEvent.valueOf(tracking.getAttribute("event")), tracking);
            } catch (IllegalArgumentException e) {
                // an event that the SDK does not track
            }
        }

        Element clicks = child(linear, "VideoClicks");
        if (clicks != null) {
            List<String> clickTracking = new ArrayList<>();
            for (Element click : children(clicks, "ClickTracking"))
                addUrl(clickTracking, text(click));
            inline.videoClicks = new VASTVideoClicks(clickTracking, text(child(clicks, "ClickThrough")));
            // ClickTracking URLs are kept twice: in VASTVideoClicks and as the click entry of the
            // tracking map. That entry replaces any click URLs collected from TrackingEvents just
            // above.
            inline.tracking.put(VASTEvent.click, clickTracking);
        }

        for (Element media : children(child(linear, "MediaFiles"), "MediaFile")) {
            VASTMedia vastMedia = new VASTMedia(text(media), media.getAttribute("type"),
                    toInt(media.getAttribute("width")), toInt(media.getAttribute("height")));
            // getAttribute gives an empty string for a missing outro, so outro stays null then.
            if (!media.getAttribute("outro").isEmpty())
                vastMedia.outro = media.getAttribute("outro");
            inline.medias.add(vastMedia);
        }
    }

    private static void parseCompanion(VASTInline inline, Element companion) {
        Element resource = child(companion, "StaticResource");
        // A companion without StaticResource is dropped together with its tracking.
        if (resource == null)
            return;
        List<String> creativeView = new ArrayList<>();
        for (Element tracking : children(child(companion, "TrackingEvents"), "Tracking")) {
            // Only creativeView tracking of a companion is kept; other events are ignored.
            if ("creativeView".equals(tracking.getAttribute("event")))
                addUrl(creativeView, text(tracking));
        }
        inline.companions.add(new VASTCompanion(text(resource), toInt(companion.getAttribute("width")),
                toInt(companion.getAttribute("height")), text(child(companion, "CompanionClickThrough")), creativeView));
    }

    private static void addTracking(VASTInline inline, VASTEvent event, Element element) {
        // The list for an event is created on first use, so URLs from repeated Tracking elements
        // for one event add up.
        List<String> urls = inline.tracking.get(event);
        if (urls == null) {
            urls = new ArrayList<>();
            inline.tracking.put(event, urls);
        }
        addUrl(urls, text(element));
    }

    private static void addUrl(List<String> list, String url) {
        if (url != null && !url.isEmpty())
            list.add(url);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null)
            return list;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName()))
                list.add((Element) node);
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element element) {
        // getTextContent joins all descendant text, and trim removes the whitespace and newlines
        // around it.
        return element == null ? null : element.getTextContent().trim();
    }

    private static int toInt(String value) {
        try {
            // For example, " 640 " gives 640, and "" or "auto" gives 0.
            return value == null || value.isEmpty() ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
