/*
 * Turns an XMLTV text feed into programme rows in the default Realm and replaces all stored
 * programmes in one transaction. A pull parser walks the feed once. Programme, title and desc
 * start tags fill local state, and each closing programme tag writes one row from that state and
 * then resets it. Start and stop attributes become epoch milliseconds through parseXmltvToEpochMs,
 * and toHHmmLocal turns those into clock strings in the device's zone. The two date formats are
 * static and shared by every call.
 */
package com.evralio.play.helper;

import android.util.Log;
import android.util.Xml;

import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public final class XmltvEpgParser {

    private static final String TAG = "XmltvEpgParser";

    /**
     * Tried in order: the first needs a numeric offset in the text, and the second reads a bare
     * timestamp that parseXmltvToEpochMs treats as UTC.
     */
    private static final SimpleDateFormat[] XML_FORMATS = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    };

    private XmltvEpgParser() {}

    /**
     * A null or blank input returns early and leaves the stored programmes as they are. A feed that
     * fails to parse cancels the transaction, so the stored programmes stay, and the error is
     * thrown to the caller.
     */
    public static void parseAndSaveToRealm(final String xmltv) {
        if (xmltv == null || xmltv.trim().isEmpty()) return;

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(r -> {
                // Errors are logged and thrown on, so the transaction is cancelled with the delete
                // below and any programmes created before the failure.
                try {
                    // Limpa todos os programas antes de salvar os novos
                    r.delete(EpgProgramRealm.class); 
                    
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName returns the tag as written, so only unprefixed
                    // programme, title and desc tags match.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(xmltv));

                    int event = parser.getEventType();
                    
                    // Holds the programme now being read across events, with title and desc empty
                    // when a programme has neither.
                    String channelId = null;
                    String startAttr = null;
                    String stopAttr = null;
                    String title = "";
                    String desc = "";

                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            String name = parser.getName();
                            if ("programme".equals(name)) {
                                channelId = parser.getAttributeValue(null, "channel");
                                startAttr = parser.getAttributeValue(null, "start");
                                stopAttr = parser.getAttributeValue(null, "stop");

                                // Clearing here keeps any title or desc read since the last
                                // programme from leaking into this one.
                                title = "";
                                desc = "";
                            } else if ("title".equals(name)) {
                                // readText leaves the parser on the title's end tag, and the
                                // next() at the bottom then moves past it.
                                title = readText(parser);
                            } else if ("desc".equals(name)) {
                                desc = readText(parser);
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            if ("programme".equals(parser.getName())) {
                                // Programmes without a channel are dropped. The loop advances
                                // itself here because continue skips the next() at the bottom.
                                if (channelId == null || channelId.trim().isEmpty()) {
                                    title = "";
                                    desc = "";
                                    startAttr = null;
                                    stopAttr = null;
                                    channelId = null;
                                    event = parser.next();
                                    continue;
                                }

                                // A missing or unreadable time becomes 0, and the row is still
                                // saved, with an empty clock string.
                                long startEpochMs = parseXmltvToEpochMs(startAttr);
                                long endEpochMs = parseXmltvToEpochMs(stopAttr);

                                String startStr = toHHmmLocal(startEpochMs);
                                String endStr = toHHmmLocal(endEpochMs);

                                // A random UUID is the primary key, so two programmes with the
                                // same channel and times become separate rows.
                                EpgProgramRealm program = r.createObject(EpgProgramRealm.class, UUID.randomUUID().toString());
                                program.setChannelId(channelId);
                                program.setTitle(title != null ? title : "");
                                program.setDesc(desc != null ? desc : "");
                                program.setStartEpoch(startEpochMs);
                                program.setEndEpoch(endEpochMs);
                                program.setStartStr(startStr);
                                program.setEndStr(endStr);

                                title = "";
                                desc = "";
                                startAttr = null;
                                stopAttr = null;
                                channelId = null;
                            }
                        }

                        event = parser.next();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro durante parsing XMLTV para Realm", e);
                    // Checked parser exceptions cannot leave the lambda directly, so they are
                    // wrapped unchecked.
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Erro ao abrir instância do Realm", e);
            // Receives a failure to open the instance and the wrapped parse error alike, logs it
            // and rethrows it unchanged.
            throw e;
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Gives 0 for null, blank or unreadable input instead of throwing.
     */
    private static long parseXmltvToEpochMs(String xmltvDate) {
        if (xmltvDate == null) return 0L;
        xmltvDate = xmltvDate.trim();
        if (xmltvDate.isEmpty()) return 0L;

        for (SimpleDateFormat f : XML_FORMATS) {
            try {
                boolean formatHasTz = f.toPattern().contains(" Z");
                // A value ending in +0100 passes this check, and the first format shifts it one
                // hour back to UTC. A value with no offset skips that format and is read by the
                // second as UTC.
                boolean hasOffset = xmltvDate.contains("+") || xmltvDate.matches(".*\\s-\\d{4}$") || xmltvDate.contains(" -");
                
                if (formatHasTz && !hasOffset) continue;
                
                // UTC matters only for the second format, since the first takes its zone from the
                // offset in the text.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // parse accepts a matching prefix, so text after the pattern is ignored rather
                // than rejected.
                return f.parse(xmltvDate).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    /**
     * Called on a start tag. When the next event is text, it returns that text trimmed and stops
     * on the end tag. An element with no text returns an empty string, and the parser stays on its
     * end tag.
     */
    private static String readText(XmlPullParser parser) throws Exception {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag(); // Para no END_TAG do title/desc
        }
        return result == null ? "" : result.trim();
    }

    private static String toHHmmLocal(long epochMs) {
        // Non-positive epochs, as produced for missing or bad times, give an empty string. Other
        // values are formatted in the default zone at parse time, so the stored text depends on
        // that zone.
        if (epochMs <= 0L) return "";
        SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.getDefault());
        out.setTimeZone(TimeZone.getDefault());
        return out.format(epochMs);
    }
}
