package com.tornerel.ads.exchange.inner.vast.parser;

import android.content.Context;

import com.tornerel.ads.exchange.inner.vast.model.VastAd;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parses the first usable Ad of a VAST 2-4 document with DOM.
 */
public class VastParser {

    private VastParser() {
    }

    /**
     * Returns the first Ad that has an InLine or a Wrapper, or null when the text is empty, not
     * XML, not a VAST document or has no such Ad. Never throws.
     */
    public static VastAd parse(Context context, String xml) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }

        try {
            Element root = parseDocument(xml.trim()).getDocumentElement();
            if (root == null || !"VAST".equals(root.getTagName())) {
                return null;
            }

            for (Element ad : childElements(root, "Ad")) {
                Element inLine = firstChildElement(ad, "InLine");
                if (inLine != null) {
                    return parseInLine(inLine);
                }

                Element wrapper = firstChildElement(ad, "Wrapper");
                if (wrapper != null) {
                    return parseWrapper(wrapper);
                }
            }
        } catch (Exception e) {
            // Not XML or not readable; treated as no ad.
        }

        return null;
    }

    private static Document parseDocument(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        factory.setCoalescing(true);
        factory.setExpandEntityReferences(false);
        // External entities are never needed; not every platform parser supports these features.
        setFeature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);

        DocumentBuilder builder = factory.newDocumentBuilder();
        // Keep parse errors out of stderr; a fatal error still ends parsing with an exception.
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException exception) {
            }

            @Override
            public void error(SAXParseException exception) {
            }

            @Override
            public void fatalError(SAXParseException exception) throws SAXException {
                throw exception;
            }
        });
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    private static void setFeature(DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception e) {
            // Unsupported on this parser; ignored.
        }
    }

    private static VastAd parseInLine(Element inLine) {
        VastAd ad = new VastAd();

        NodeList mediaFiles = inLine.getElementsByTagName("MediaFile");
        for (int i = 0; i < mediaFiles.getLength(); i++) {
            Element element = (Element) mediaFiles.item(i);
            String url = text(element);
            if (url.length() == 0) {
                continue;
            }

            String type = element.getAttribute("type").trim();
            ad.getMediaFiles().add(new VastAd.MediaFile(url, type,
                    toInt(element.getAttribute("width")),
                    toInt(element.getAttribute("height"))));

            if (ad.getMediaFileUrl() == null
                    && ("video/mp4".equalsIgnoreCase(type) || "video/3gpp".equalsIgnoreCase(type))) {
                ad.setMediaFileUrl(url);
            }
        }

        NodeList clickThroughs = inLine.getElementsByTagName("ClickThrough");
        for (int i = 0; i < clickThroughs.getLength(); i++) {
            String url = text(clickThroughs.item(i));
            if (url.length() > 0) {
                ad.setClickThroughUrl(url);
                break;
            }
        }

        parseTrackers(inLine, ad);
        return ad;
    }

    private static VastAd parseWrapper(Element wrapper) {
        VastAd ad = new VastAd();

        NodeList tagUris = wrapper.getElementsByTagName("VASTAdTagURI");
        if (tagUris.getLength() > 0) {
            String uri = text(tagUris.item(0));
            if (uri.length() > 0) {
                ad.setVastAdTagUri(uri);
            }
        }

        parseTrackers(wrapper, ad);
        return ad;
    }

    /**
     * Reads the Impression, ClickTracking and Linear start/complete Tracking URLs.
     */
    private static void parseTrackers(Element parent, VastAd ad) {
        addTexts(parent.getElementsByTagName("Impression"), ad.getImpressionTrackers());
        addTexts(parent.getElementsByTagName("ClickTracking"), ad.getClickTrackers());

        NodeList linears = parent.getElementsByTagName("Linear");
        for (int i = 0; i < linears.getLength(); i++) {
            NodeList trackings = ((Element) linears.item(i)).getElementsByTagName("Tracking");
            for (int j = 0; j < trackings.getLength(); j++) {
                Element tracking = (Element) trackings.item(j);
                String event = tracking.getAttribute("event").trim();
                String url = text(tracking);
                if (url.length() == 0) {
                    continue;
                }

                if ("start".equals(event)) {
                    ad.getStartTrackers().add(url);
                } else if ("complete".equals(event)) {
                    ad.getCompleteTrackers().add(url);
                }
            }
        }
    }

    private static void addTexts(NodeList nodes, List<String> out) {
        for (int i = 0; i < nodes.getLength(); i++) {
            String url = text(nodes.item(i));
            if (url.length() > 0) {
                out.add(url);
            }
        }
    }

    private static List<Element> childElements(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Element firstChildElement(Element parent, String name) {
        List<Element> children = childElements(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    private static String text(Node node) {
        String text = node.getTextContent();
        return text == null ? "" : text.trim();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
