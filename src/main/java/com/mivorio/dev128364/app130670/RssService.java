/*
 * process hands the bytes from download to parse, then passes the items to store together with the
 * channel id and the two flags. parse walks the document with a pull parser and turns each item or
 * entry element into an Item through readItem, which uses readText for element bodies. store
 * writes each item through the ContentResolver, matched by channel and guid. A parse failure
 * throws before store runs, so no row changes on a bad feed.
 */
package com.mivorio.dev128364.app130670;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Refreshes an RSS channel: fetches the feed (RSS 2.0, RSS 1.0 or Atom), and stores its items under
 * the channel, each keyed by guid (else link, title or description), stamped with the run's time;
 * the same stamp goes into the RssRefreshDates preferences under the channel id. Extras: URL,
 * CHANNEL_ID, MEDIA_SUPPORT, REMOVE_ITEMS_NOT_IN_FEED.
 */
public class RssService extends FeedIntentService {
    /**
     * Captures the first img src, quoted with either quote mark and in any letter case. For
     * example, <IMG alt="x" src='a.jpg'> gives a.jpg.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    public RssService() {
        super("RssService");
    }

    /** One entry of a feed, by column name. */
    static class Item {
        String guid, title, link, description, summary, content, pubdate, thumb, mediaLink;
    }

    @Override
    protected void process(Intent intent) throws Exception {
        String url = intent.getStringExtra("URL");
        List<Item> items = parse(download(url));
        // Absent extras give channel id -1 and false for both flags, so no media columns are
        // written and no rows are deleted.
        store(this, intent.getLongExtra("CHANNEL_ID", -1), items, intent.getBooleanExtra("MEDIA_SUPPORT", false),
                intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
    }

    /** The items of an RSS 2.0, RSS 1.0 (RDF) or Atom document; throws on a document that is none of them. */
    static List<Item> parse(byte[] feed) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed names such as content:encoded, dc:date and media:thumbnail
        // arrive as the literal strings the switch matches.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work it out from the XML declaration or the bytes.
        parser.setInput(new ByteArrayInputStream(feed), null);
        List<Item> items = new ArrayList<>();
        // nextTag moves to the root element and throws if the first content is not a tag.
        int event = parser.nextTag();
        String root = parser.getName();
        if (!root.equals("rss") && !root.equals("rdf:RDF") && !root.equals("feed")) {
            throw new XmlPullParserException("Not a feed: " + root);
        }
        // item and entry elements are found at any depth. readItem consumes everything through the
        // item's end tag, so its children are not rescanned here.
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && (parser.getName().equals("item") || parser.getName().equals("entry"))) {
                items.add(readItem(parser));
            }
        }
        return items;
    }

    private static Item readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        Item item = new Item();
        String updated = null;
        // The loop ends only at the END_TAG at this same depth, which is the item's own end tag.
        int depth = parser.getDepth();
        for (int event; (event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth; ) {
            if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of feed");
            // Text and end tags of children are skipped. readText consumes the element it is
            // called on, so the next event comes after that element.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String type = parser.getAttributeValue(null, "type");
            String url = parser.getAttributeValue(null, "url");
            switch (name) {
                // Later elements overwrite the text fields, so the last title, guid or id wins.
                // The media fields keep the first non-null value.
                case "title": item.title = readText(parser); break;
                case "guid": case "id": item.guid = readText(parser); break;
                case "link":
                    String href = parser.getAttributeValue(null, "href");
                    String rel = parser.getAttributeValue(null, "rel");
                    // An RSS link carries text, while an Atom link carries href. An Atom link
                    // without rel, or with rel alternate, sets link, and the first enclosure href
                    // can become mediaLink.
                    if (href == null) {
                        item.link = readText(parser);
                    } else if (rel == null || rel.equals("alternate")) {
                        item.link = href;
                    } else if (rel.equals("enclosure") && item.mediaLink == null) {
                        item.mediaLink = href;
                    }
                    break;
                case "description": item.description = readText(parser); break;
                case "summary": item.summary = readText(parser); break;
                case "content:encoded": case "content": item.content = readText(parser); break;
                case "pubDate": case "dc:date": case "published": item.pubdate = readText(parser); break;
                case "updated": updated = readText(parser); break;
                case "media:thumbnail": if (item.thumb == null) item.thumb = url; break;
                case "media:content":
                    if (item.mediaLink == null) item.mediaLink = url;
                    // media:content counts as a thumbnail when medium is image or its type starts
                    // with image/, for example image/jpeg.
                    if (item.thumb == null && ("image".equals(parser.getAttributeValue(null, "medium")) || isImage(type))) item.thumb = url;
                    break;
                case "enclosure":
                    if (item.mediaLink == null) item.mediaLink = url;
                    if (item.thumb == null && isImage(type)) item.thumb = url;
                    break;
                case "itunes:image": if (item.thumb == null) item.thumb = parser.getAttributeValue(null, "href"); break;
                default: break;
            }
        }
        // Atom updated is used only when there is no pubDate, dc:date or published.
        if (item.pubdate == null) item.pubdate = updated;
        if (item.thumb == null) {
            // With no media thumbnail, the first img in the content is used, or else the first in
            // the description. Neither being present gives an empty match.
            Matcher img = IMG.matcher(item.content != null ? item.content : item.description != null ? item.description : "");
            if (img.find()) item.thumb = img.group(1);
        }
        // Example: with no guid and no link but a title of "News", the item is keyed by "News".
        if (item.guid == null) item.guid = item.link != null ? item.link : item.title != null ? item.title : item.description;
        return item;
    }

    private static boolean isImage(String type) {
        return type != null && type.startsWith("image/");
    }

    /** The element's text; markup inside it (Atom xhtml) is dropped to its text. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // Text inside nested tags is appended as well. For example, <content><div><p>Hi</p>
        // there</div></content> gives "Hi there".
        for (int event; (event = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth; ) {
            if (event == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of feed");
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }

    /** Updates or inserts the channel's items, all stamped with this run's time. */
    static void store(Context context, long channelId, List<Item> items, boolean media, boolean removeOthers) {
        ContentResolver resolver = context.getContentResolver();
        // One stamp covers the whole run, so every row written now carries it. Rows that this run
        // does not rewrite keep their older stamp.
        String runStamp = DateParser.now();
        String channel = String.valueOf(channelId);
        for (Item item : items) {
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("guid", item.guid);
            values.put("title", item.title);
            values.put("link", item.link == null ? "" : item.link);
            values.put("description", item.description);
            values.put("summary", item.summary);
            values.put("content", item.content);
            Date date = DateParser.parse(item.pubdate);
            // A pubdate that DateParser can parse is stored in its format. An unparseable value is
            // stored as it came.
            values.put("pubdate", date != null ? DateParser.format(date) : item.pubdate);
            // Without the media flag these keys are absent, so an update leaves the stored thumb
            // and media_link untouched.
            if (media) {
                values.put("thumb", item.thumb);
                values.put("media_link", item.mediaLink);
            }
            values.put("last_update", runStamp);
            // Update comes first and insert runs only when no row matched. An item repeated within
            // one feed therefore rewrites the same row instead of adding a second one.
            if (resolver.update(FeedContract.ItemsTable.CONTENT_URI, values, "channel_id = ? AND guid = ?",
                    new String[] {channel, item.guid}) == 0) {
                resolver.insert(FeedContract.ItemsTable.CONTENT_URI, values);
            }
        }
        // The refresh date is recorded even when the feed had no items.
        context.getSharedPreferences("com.mivorio.dev128364.app130670.RssRefreshDates", Context.MODE_PRIVATE)
                .edit().putString(channel, runStamp).apply();
        // The delete runs after all writes so that every row from this run is kept. An empty feed
        // with this flag removes each older row of the channel.
        if (removeOthers) {
            resolver.delete(FeedContract.ItemsTable.CONTENT_URI, "channel_id = ? AND last_update < ?", new String[] {channel, runStamp});
        }
    }
}
