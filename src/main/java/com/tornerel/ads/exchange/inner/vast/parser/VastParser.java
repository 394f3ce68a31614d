/*
 * Reads VAST XML with the platform DOM parser and turns the first Ad holding an InLine or a
 * Wrapper into a VastAd. Both kinds go through parseTrackers for their impression, click and
 * start/complete URLs. An inline ad then gets its media file candidates and click-through, and a
 * wrapper gets its VASTAdTagURI, which VastWrapperLoader follows. Lookups use
 * getElementsByTagName, so they match at any depth, and values are trimmed with blank ones
 * dropped.
 */
package com.tornerel.ads.exchange.inner.vast.parser;

import android.content.Context;

import com.tornerel.ads.exchange.inner.vast.model.VastAd;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parses the first usable Ad of a VAST 2-4 document with DOM.
 */
public class VastParser {

    /**
     * Returns the first Ad that has an InLine or a Wrapper, or null when the text is empty, not
     * XML, not a VAST document or has no such Ad. Never throws.
     */
    public static VastAd parse(Context context, String xml) {
        try {
            // The input is trimmed because whitespace before an XML declaration makes the parse
            // fail. A null input throws here and ends in the catch, giving null.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
            if (!"VAST".equals(root.getTagName())) {
                return null;
            }
            NodeList ads = root.getElementsByTagName("Ad");
            for (int i = 0; i < ads.getLength(); i++) {
                // InLine is checked before Wrapper, so an Ad containing both yields the inline ad.
                // An Ad with neither is skipped and the next one is tried.
                NodeList inLine = ((Element) ads.item(i)).getElementsByTagName("InLine");
                if (inLine.getLength() > 0) {
                    return parseInLine((Element) inLine.item(0));
                }
                NodeList wrapper = ((Element) ads.item(i)).getElementsByTagName("Wrapper");
                if (wrapper.getLength() > 0) {
                    VastAd ad = parseTrackers((Element) wrapper.item(0));
                    // A missing or blank VASTAdTagURI leaves the URI null. The loader then treats
                    // the ad as inline, and with no media files it returns null.
                    ad.setVastAdTagUri(firstText((Element) wrapper.item(0), "VASTAdTagURI"));
                    return ad;
                }
            }
        } catch (Exception e) {
            // Empty, not XML or not readable: no ad.
        }
        return null;
    }

    private static VastAd parseInLine(Element inLine) {
        VastAd ad = parseTrackers(inLine);
        NodeList mediaFiles = inLine.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element element = (Element) mediaFiles.item(i);
            String url = element.getTextContent().trim();
            String type = element.getAttribute("type").trim();
            if (url.length() == 0) {
                continue;
            }
            // Width and height go through toInt, so missing or non-integer attributes are stored
            // as 0 and the loader's chooser skips that file.
            ad.getMediaFiles().add(new VastAd.MediaFile(url, type,
                    toInt(element.getAttribute("width")), toInt(element.getAttribute("height"))));
            // The first mp4 or 3gpp file is the media file.
            if (ad.getMediaFileUrl() == null
                    && ("video/mp4".equalsIgnoreCase(type) || "video/3gpp".equalsIgnoreCase(type))) {
                // The first mp4 or 3gpp file in document order is only a fallback.
                // VastWrapperLoader replaces it whenever a sized video file qualifies in its
                // chooser.
                ad.setMediaFileUrl(url);
            }
        }
        ad.setClickThroughUrl(firstText(inLine, "ClickThrough"));
        return ad;
    }

    /**
     * A new ad with the Impression, ClickTracking and Linear start/complete Tracking URLs.
     */
    private static VastAd parseTrackers(Element parent) {
        VastAd ad = new VastAd();
        addTexts(parent.getElementsByTagName("Impression"), ad.getImpressionTrackers());
        addTexts(parent.getElementsByTagName("ClickTracking"), ad.getClickTrackers());
        NodeList linears = parent.getElementsByTagName("Linear");
        for (int i = 0; i < linears.getLength(); i++) {
            // Only Tracking elements under a Linear are read, so tracking on NonLinear or
            // Companion creatives is ignored.
            NodeList trackings = ((Element) linears.item(i)).getElementsByTagName("Tracking");
            for (int j = 0; j < trackings.getLength(); j++) {
                Element tracking = (Element) trackings.item(j);
                String url = tracking.getTextContent().trim();
                String event = tracking.getAttribute("event").trim();
                // Events match case-sensitively, and only start and complete are kept; others such
                // as firstQuartile are dropped.
                if (url.length() > 0 && "start".equals(event)) {
                    ad.getStartTrackers().add(url);
                } else if (url.length() > 0 && "complete".equals(event)) {
                    ad.getCompleteTrackers().add(url);
                }
            }
        }
        return ad;
    }

    private static void addTexts(NodeList nodes, List<String> out) {
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (text.length() > 0) {
                out.add(text);
            }
        }
    }

    /**
     * The first non-empty text of the tag under parent, or null.
     */
    private static String firstText(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (text.length() > 0) {
                return text;
            }
        }
        return null;
    }

    /**
     * For example, " 640 " gives 640, while "" from a missing attribute or "12.5" gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
