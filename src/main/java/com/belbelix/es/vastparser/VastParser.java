/*
 * Turns a VAST tag into one Vast by following Wrappers. parse fetches the tag when it is an
 * http(s) URL, firstAd parses the XML and picks the first Ad, and addAd merges that Ad into the
 * shared Vast and hands back the next VASTAdTagURI. The loop ends at an InLine ad, or fails once
 * the Wrappers pass maxRedirections. Impression, Error, tracker and click-tracking URLs pile up
 * across every level, while media files, click-through, duration, companions, title and
 * description come only from the InLine ad. The small DOM helpers look only at direct children
 * with an exact tag name, and treat a missing element as empty.
 */
package com.belbelix.es.vastparser;

import com.belbelix.es.androidsdk.DynamicConfiguration;
import com.belbelix.es.androidsdk.TrackException;
import com.belbelix.es.vastparser.model.CompanionAd;
import com.belbelix.es.vastparser.model.MediaFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a VAST document (IAB VAST 2 to 4): InLine and Wrapper ads, the Linear creative and its
 * MediaFiles, TrackingEvents and VideoClicks, CompanionAds, Impression and Error URLs.
 */
public class VastParser {

    /**
     * The number of Wrappers parse follows; with 0, any Wrapper fails with WRAPPER_LIMIT.
     */
    final int maxRedirections;

    public VastParser(int maxRedirections) {
        this.maxRedirections = maxRedirections;
    }

    /**
     * @param vastTag the VAST XML itself, or an http(s) URL that returns it
     * @throws BelbelixVastValidationException when the first document can't be had, parsed, or
     *                                         holds no ad
     * @throws TrackException                  when a later step fails once error URLs are known,
     *                                         e.g. past maxRedirections Wrappers
     */
    public Vast parse(String vastTag) throws BelbelixVastValidationException, TrackException {
        Vast vast = new Vast();
        String document = vastTag;
        for (int wrappers = 0; ; wrappers++) {
            try {
                // Each pass reads one document, either fetched or given inline, and merges its
                // first Ad into the same Vast.
                String adTagUri = addAd(vast, firstAd(isUrl(document) ? fetch(document.trim()) : document));
                if (adTagUri == null) {
                    return vast;
                }
                // The check runs after addAd, so the Wrapper over the limit has already added its
                // URLs. With maxRedirections 2, the first two Wrappers are followed and a third
                // throws WRAPPER_LIMIT; that error becomes a TrackException when any level had an
                // Error URL.
                if (wrappers >= maxRedirections) {
                    throw new BelbelixVastValidationException("More than " + maxRedirections + " VAST Wrappers", ErrorCodes.WRAPPER_LIMIT);
                }
                document = adTagUri;
            } catch (BelbelixVastValidationException e) {
                // Until some level has supplied an Error URL, the validation exception passes
                // through unchanged, for example when the first fetch fails. After that, it is
                // wrapped together with those URLs and its own error code.
                if (vast.error.isEmpty()) {
                    throw e;
                }
                throw new TrackException(e, vast.error, e.errorCode);
            }
        }
    }

    /**
     * The check ignores case and surrounding whitespace. A null tag is not a URL, so it goes on to
     * firstAd, where it fails as XML_PARSING.
     */
    static boolean isUrl(String text) {
        String t = text == null ? "" : text.trim().toLowerCase();
        return t.startsWith("http://") || t.startsWith("https://");
    }

    String fetch(String url) throws BelbelixVastValidationException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // One configured value serves as both the connect timeout and the read timeout.
            int timeout = DynamicConfiguration.getIntFallbackToDefault(DynamicConfiguration.GENERAL, DynamicConfiguration.Settings.vastLoadTimeout);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Any status of 400 or above is turned into an IOException, so that it ends as a
            // WRAPPER error, the same as a network failure.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("Server Response : " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is decoded as UTF-8, whatever charset the response names.
                return new String(com.belbelix.es.androidsdk.Utils.readStream(in), "UTF-8");
            } finally {
                com.belbelix.es.androidsdk.Utils.closeStream(in);
            }
        } catch (IOException e) {
            throw new BelbelixVastValidationException("Could not load VAST from " + url + ": " + e, ErrorCodes.WRAPPER);
        } finally {
            // Disconnect runs on success and on failure alike, after the stream has been closed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static Element firstAd(String xml) throws BelbelixVastValidationException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Trimming drops whitespace before an XML declaration, which the parser would reject.
            // Any exception here, including the one for null input, becomes XML_PARSING.
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
        } catch (Exception e) {
            throw new BelbelixVastValidationException("Could not parse VAST: " + e.getMessage(), ErrorCodes.XML_PARSING);
        }
        // Only the root's first direct Ad child is used; any further Ad elements are never read.
        Element ad = child(document.getDocumentElement(), "Ad");
        if (ad == null || (child(ad, "InLine") == null && child(ad, "Wrapper") == null)) {
            throw new BelbelixVastValidationException("VAST without an ad", ErrorCodes.WRAPPER_NO_ADS);
        }
        return ad;
    }

    /**
     * Adds an Ad's URLs and trackers to the vast, and an InLine ad's creative. Returns a Wrapper's
     * VASTAdTagURI, or null for an InLine ad.
     */
    static String addAd(Vast vast, Element ad) {
        Element inLine = child(ad, "InLine");
        // When an Ad holds both an InLine and a Wrapper, InLine wins and the Wrapper is ignored.
        Element body = inLine != null ? inLine : child(ad, "Wrapper");
        vast.impressions.addAll(texts(body, "Impression"));
        vast.error.addAll(texts(body, "Error"));

        // child returns null for a missing Creatives element, and children(null, …) returns an
        // empty list, so such an ad adds only its Impression and Error URLs.
        for (Element creative : children(child(body, "Creatives"), "Creative")) {
            Element linear = child(creative, "Linear");
            if (linear != null) {
                // Tracking events and ClickTracking are also taken from Wrappers, so the URLs that
                // the InLine ad and every Wrapper give for the same event end up in one list.
                addTrackers(vast, linear);
                Element videoClicks = child(linear, "VideoClicks");
                vast.clickTracking.addAll(texts(videoClicks, "ClickTracking"));
                if (inLine != null) {
                    vast.hasLinear = true;
                    // With several Linear creatives, each one overwrites clickThrough and
                    // duration, so the last one wins, and a missing ClickThrough sets the value
                    // back to null; the media files of all of them accumulate.
                    vast.clickThrough = text(child(videoClicks, "ClickThrough"));
                    try {
                        // An absent or malformed Duration keeps the earlier value, which is 0 for
                        // a new Vast.
                        vast.duration = Utils.convertDuration(text(child(linear, "Duration")));
                    } catch (NumberFormatException ignored) {
                    }
                    for (Element file : children(child(linear, "MediaFiles"), "MediaFile")) {
                        // getAttribute gives an empty string for a missing attribute, so type and
                        // delivery are never null here; scalable is true only for "true", in any
                        // case.
                        vast.mediaFiles.add(new MediaFile(text(file), file.getAttribute("type"),
                                file.getAttribute("delivery"), Boolean.parseBoolean(file.getAttribute("scalable"))));
                    }
                }
            }
            // Companions are taken only from the InLine ad, from any Creative, whether or not it
            // has a Linear.
            if (inLine != null) {
                for (Element companion : children(child(creative, "CompanionAds"), "Companion")) {
                    Element resource = child(companion, "StaticResource");
                    // A Companion without a StaticResource gets a null resource and a null
                    // creative type, which isImageResource rejects.
                    CompanionAd companionAd = new CompanionAd(text(resource), resource == null ? null : resource.getAttribute("creativeType"),
                            text(child(companion, "CompanionClickThrough")));
                    companionAd.getClickTracking().addAll(texts(companion, "CompanionClickTracking"));
                    for (Element tracking : children(child(companion, "TrackingEvents"), "Tracking")) {
                        // A Tracking element without an event attribute has an empty key, and add
                        // drops it.
                        add(companionAd.getTrackingEvents(), tracking.getAttribute("event"), text(tracking));
                    }
                    vast.companionAds.add(companionAd);
                }
            }
        }

        if (inLine != null) {
            vast.adTitle = text(child(inLine, "AdTitle"));
            vast.description = text(child(inLine, "Description"));
            return null;
        }
        // A Wrapper with no VASTAdTagURI returns null here. parse then stops with hasLinear still
        // false, so isValid later throws VIDEO_LINEARITY.
        return text(child(body, "VASTAdTagURI"));
    }

    /**
     * A progress event is keyed "progress_" and its offset, a percentage or a time; one without a
     * usable offset is dropped.
     */
    static void addTrackers(Vast vast, Element linear) {
        for (Element tracking : children(child(linear, "TrackingEvents"), "Tracking")) {
            String event = tracking.getAttribute("event");
            if (VideoEvents.progress.name().equals(event)) {
                // The offset is only validated here. "25%" gives the key "progress_25%" and
                // "00:00:05.5" gives "progress_00:00:05.5". "abc", or a missing offset (which
                // getAttribute returns as an empty string that convertDuration rejects), skips the
                // tracker.
                String offset = tracking.getAttribute("offset").trim();
                try {
                    if (offset.endsWith("%")) {
                        Double.parseDouble(offset.substring(0, offset.length() - 1));
                    } else {
                        Utils.convertDuration(offset);
                    }
                } catch (NumberFormatException e) {
                    continue;
                }
                // The key keeps the offset text as written, not its value in milliseconds, so
                // "00:00:05" and "0:0:5" become different keys.
                event = event + "_" + offset;
            }
            add(vast.trackers, event, text(tracking));
        }
    }

    /**
     * Skips an empty event name or a null URL. The list for a new event is created on first use,
     * and a repeated URL is kept once for each time it occurs.
     */
    static void add(Map<String, List<String>> trackers, String event, String url) {
        if (event.isEmpty() || url == null) {
            return;
        }
        List<String> urls = trackers.get(event);
        if (urls == null) {
            urls = new ArrayList<>();
            trackers.put(event, urls);
        }
        urls.add(url);
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                // Matches only direct children whose tag name equals name exactly, including case;
                // deeper elements are not searched.
                if (node instanceof Element && name.equals(node.getNodeName())) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    static Element child(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The trimmed text of an element, null when it is missing or empty.
     */
    static String text(Element element) {
        // getTextContent joins all descendant text, including CDATA, so the trim also removes
        // whitespace around a CDATA section.
        String text = element == null ? null : element.getTextContent().trim();
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Empty elements are left out, so an Impression written as an empty tag adds no URL.
     */
    static List<String> texts(Element parent, String name) {
        List<String> result = new ArrayList<>();
        for (Element element : children(parent, name)) {
            String text = text(element);
            if (text != null) {
                result.add(text);
            }
        }
        return result;
    }
}
