/*
 * Turns server log records into flat entries. Each record's log text is read as XML and selected
 * elements become fields, while the time and log id are copied straight from the record.
 */
package com.galsario.streamer.service;

import com.galsario.fulong.json.FulongSSInsertLogJson;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SessionLogEntry implements Serializable {

    public String label;
    public String description;
    public String type;
    public String extra;
    public String owner;
    public String time;
    public String supportSessionLogId;
    public Map<String, String> attributes;

    /**
     * A null list gives null and null items are skipped; every other item yields exactly one
     * entry, in input order, even when its XML cannot be parsed.
     */
    public static List<SessionLogEntry> parseLogs(List<FulongSSInsertLogJson> logs) {
        if (logs == null) return null;

        List<SessionLogEntry> resultList = new ArrayList<SessionLogEntry>();

        for (FulongSSInsertLogJson json : logs) {
            if (json == null) {
                continue;
            }

            SessionLogEntry item = new SessionLogEntry();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                // A null log makes StringReader throw; the catch below absorbs it, leaving an
                // entry that has only its time and id.
                xpp.setInput(new StringReader(json.getLog()));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    if (eventType == XmlPullParser.START_TAG) {
                        String xmlTag = xpp.getName();
                        // For a tracked tag the parser steps once and takes that event's text, so
                        // <s1>Hi</s1> sets label to "Hi"; the loop's own next() then lands on the
                        // end tag.
                        if (xmlTag.equals("s1")) {
                            eventType = xpp.next();
                            item.label = xpp.getText();
                        }

                        if (xmlTag.equals("d1")) {
                            eventType = xpp.next();
                            item.description = xpp.getText();
                        }

                        if (xmlTag.equals("s2")) {
                            eventType = xpp.next();
                            item.type = xpp.getText();
                        }

                        // The map is created only when the tag carries attributes, so attributes
                        // stays null otherwise, and a later a1 tag replaces an earlier one's map.
                        if (xmlTag.equals("a1")) {
                            int attrCount = xpp.getAttributeCount();
                            if (attrCount > 0) {
                                item.attributes = new HashMap<String, String>();
                                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                    item.attributes.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                }
                            }
                            eventType = xpp.next();
                            item.extra = xpp.getText();
                        }

                        if (xmlTag.equals("s3")) {
                            eventType = xpp.next();
                            item.owner = xpp.getText();
                        }
                    }
                    eventType = xpp.next();
                }

            } catch (Exception e) {
            }
            item.time = json.getTime();
            item.supportSessionLogId = json.getSupportSessionLogId();
            resultList.add(item);
        }

        return resultList;
    }
}
