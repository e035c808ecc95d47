/*
 * Stores login details, app branding data, cached catalog lists, program-guide caches, recents,
 * favorites, a device identifier and a PIN in one private SharedPreferences file. Model objects
 * and lists are turned into JSON text with Gson on write and parsed back on read. No values are
 * kept in fields: each method reads the stored text, and most writes go through apply(), so disk
 * writes happen in the background. Readers fall back to "", "[]" or "{}" when a key is missing or
 * blank, and parse failures return empty results instead of throwing. Per-stream guide data lives
 * in two parallel JSON objects keyed by stream id, one holding payloads and one holding save
 * times, which the freshness checks compare against time limits.
 */
package com.evralio.play.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evralio.play.models.AppInfoModel;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.models.LiveStream;
import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.UrlModel;
import com.evralio.play.models.VodStream;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The file name and mode are fixed, so every instance built from any Context reads and writes the
 * same store, and instances see each other's writes.
 */
public class PreferenceHelper {

    private static final String PREF_NAME = "LoginPrefs";

    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_SERVER_DNS = "server_dns";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_USER_NAME  = "user_name";
    private static final String KEY_PASSWORD   = "password";
    private static final String KEY_EXP_DATE   = "exp_date";

    /**
     * These keys hold lists serialized by Gson from model objects through the typed setters below.
     */
    private static final String KEY_LIVE_CATEGORIES   = "live_categories_json";
    private static final String KEY_LIVE_STREAMS      = "live_streams_json";
    private static final String KEY_VOD_CATEGORIES    = "vod_categories_json";
    private static final String KEY_VOD_STREAMS       = "vod_streams_json";
    private static final String KEY_SERIES_CATEGORIES = "series_categories_json";
    private static final String KEY_SERIES_STREAMS    = "series_streams_json";

    /**
     * These keys hold raw JSON text stored exactly as given. Their getters fall back to the
     * matching Gson-written key when the value is missing or empty.
     */
    private static final String XC_LIVE_CATEGORIES   = "xc_live_categories";
    private static final String XC_LIVE_STREAMS      = "xc_live_streams";
    private static final String XC_VOD_CATEGORIES    = "xc_vod_categories";
    private static final String XC_VOD_LIST          = "xc_vod_list";
    private static final String XC_SERIES_CATEGORIES = "xc_series_categories";
    private static final String XC_SERIES_LIST       = "xc_series_list";

    /**
     * Guide cache: one JSON object maps the decimal stream id to its payload, and the other maps
     * the same id to its save time in milliseconds.
     */
    private static final String KEY_EPG_CACHE_JSON   = "epg_cache_json";
    private static final String KEY_EPG_CACHE_TIME   = "epg_cache_time";
    private static final String KEY_XMLTV_LAST_TS    = "xmltv_last_ts";

    /**
     * Each channel's program list is stored under this prefix plus the trimmed channel id, for
     * example "xmltv_ch_" + "abc". All channel save times share a single JSON object under
     * KEY_XMLTV_CH_TIME.
     */
    private static final String KEY_XMLTV_CH_PREFIX  = "xmltv_ch_";
    private static final String KEY_XMLTV_CH_TIME    = "xmltv_ch_time";

    private static final String KEY_LAST_STREAM_ID = "last_stream_id";
    private static final String KEY_APP_URLS_JSON    = "appinfo_urls_json";
    private static final String KEY_BRAND_LOGO       = "appinfo_brand_logo";
    private static final String KEY_BRAND_BG         = "appinfo_brand_bg";
    private static final String KEY_APPINFO_JSON = "appinfo_json";

    private static final String KEY_NOTE_TITLE       = "appinfo_note_title";
    private static final String KEY_NOTE_CONTENT     = "appinfo_note_content";

    private static final String KEY_LAST_LIVE_CATEGORY_ID = "last_live_category_id";
    private static final String KEY_RECENT_LIVE_IDS       = "recent_live_ids";
    private static final String KEY_FAV_LIVE_IDS          = "fav_live_ids";

    private static final String KEY_PARENTAL_PIN = "parental_pin";

    /**
     * addRecentLiveById drops entries from the tail once the list is longer than this.
     */
    private static final int MAX_RECENT_LIVE = 30;

    /**
     * 30 × 60 × 1000 = 1,800,000 ms. The per-stream guide checks compare entry age against this.
     */
    private static final long EPG_TTL_MS   = 30L * 60L * 1000L;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, used only by isXmltvFresh.
     */
    private static final long XMLTV_TTL_MS = 6L * 60L * 60L * 1000L;

    private static final String KEY_DEVICE_UUID = "device_uuid_v1";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    /**
     * MODE_PRIVATE limits the file to this app. The Context is used only to open the store and is
     * not kept.
     */
    public PreferenceHelper(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The string setters store null as "", so their getters return "" both when a value was never
     * set and when it was cleared.
     */
    public void setServerUrl(String serverUrl) {
        prefs.edit().putString(KEY_SERVER_URL, serverUrl == null ? "" : serverUrl).apply();
    }
    public void setServerDns(String serverDns) {
        prefs.edit().putString(KEY_SERVER_DNS, serverDns == null ? "" : serverDns).apply();
    }
    public String getServerDns() { return prefs.getString(KEY_SERVER_DNS, ""); }

    public String getServerUrl() { return prefs.getString(KEY_SERVER_URL, ""); }

    public void setServerPort(String port) {
        prefs.edit().putString(KEY_SERVER_PORT, port == null ? "" : port).apply();
    }
    public String getServerPort() { return prefs.getString(KEY_SERVER_PORT, ""); }

    public void setUsername(String username) {
        prefs.edit().putString(KEY_USER_NAME, username == null ? "" : username).apply();
    }
    public String getUsername() { return prefs.getString(KEY_USER_NAME, ""); }

    public void setPassword(String password) {
        prefs.edit().putString(KEY_PASSWORD, password == null ? "" : password).apply();
    }
    public String getPassword() { return prefs.getString(KEY_PASSWORD, ""); }

    public void setExpDate(String expDate) {
        prefs.edit().putString(KEY_EXP_DATE, expDate == null ? "" : expDate).apply();
    }
    public String getExpDate() { return prefs.getString(KEY_EXP_DATE, ""); }

    /**
     * Only DNS, username and password are checked. A stored server URL, port or expiry date does
     * not affect the result.
     */
    public boolean hasValidLogin() {
        return !TextUtils.isEmpty(getServerDns())
                && !TextUtils.isEmpty(getUsername())
                && !TextUtils.isEmpty(getPassword());
    }

    /**
     * Stores the whole object as JSON and also copies the note, branding URLs and URL list into
     * their own keys, so the simple getters below can read them without parsing the full object. A
     * null info writes "{}", empty strings and "[]".
     */
    public void setAppInfo(AppInfoModel info) {
        String json = (info == null) ? "{}" : gson.toJson(info);
        prefs.edit().putString(KEY_APPINFO_JSON, json).apply();

        String title = (info != null) ? info.getNoteTitle() : "";
        String body  = (info != null) ? info.getNoteContent() : "";

        String logo = (info != null && info.getBranding() != null) ? info.getBranding().getLogoUrl() : "";
        String bg   = (info != null && info.getBranding() != null) ? info.getBranding().getBackgroundUrl() : "";

        // The URL list is serialized separately so getAppUrls can parse it as a List<UrlModel>
        // without loading the rest of the object.
        String uJson = (info != null && info.getUrls() != null) ? gson.toJson(info.getUrls()) : "[]";
        // This second editor is separate from the one above, so the full JSON and the flattened
        // keys are written as two batches.
        prefs.edit()
                .putString(KEY_NOTE_TITLE, title)
                .putString(KEY_NOTE_CONTENT, body)
                .putString(KEY_BRAND_LOGO, logo)
                .putString(KEY_BRAND_BG, bg)
                .putString(KEY_APP_URLS_JSON, uJson)
                .apply();
    }
    /**
     * The catch turns malformed stored text into a fresh AppInfoModel. The default "{}" parses to
     * an object with unset fields.
     */
    public AppInfoModel getAppInfo() {
        String json = prefs.getString(KEY_APPINFO_JSON, "{}");
        try {
            return gson.fromJson(json, AppInfoModel.class);
        } catch (Exception ignore) {
            return new AppInfoModel();
        }
    }
    /**
     * Returns the raw text for callers that parse it themselves, with blank text replaced by "{}".
     */
    public String getAppInfoJson() {
        String json = prefs.getString(KEY_APPINFO_JSON, "{}");
        return TextUtils.isEmpty(json) ? "{}" : json;
    }


    public String getNoteTitle() {
        return prefs.getString(KEY_NOTE_TITLE, "");
    }
    public String getNoteContent() {
        return prefs.getString(KEY_NOTE_CONTENT, "");
    }

    public String getBrandLogoUrl() {
        return prefs.getString(KEY_BRAND_LOGO, "");
    }
    public String getBrandBackgroundUrl() {
        return prefs.getString(KEY_BRAND_BG, "");
    }

    /**
     * Malformed stored text gives a new empty list. The TypeToken makes the elements come back as
     * UrlModel rather than generic maps.
     */
    public List<UrlModel> getAppUrls() {
        String json = prefs.getString(KEY_APP_URLS_JSON, "[]");
        try {
            return gson.fromJson(json, new TypeToken<List<UrlModel>>(){}.getType());
        } catch (Exception ignore) {
            return new ArrayList<>();
        }
    }
    /**
     * Raw counterpart of getAppUrls. Blank text becomes "[]".
     */
    public String getAppUrlsJson() {
        String json = prefs.getString(KEY_APP_URLS_JSON, "[]");
        return TextUtils.isEmpty(json) ? "[]" : json;
    }


    /**
     * Reads only. It returns "" when no id exists yet, whereas getOrCreateDeviceId creates one.
     */
    public String getDeviceId() {
        try {
            String v = prefs.getString(KEY_DEVICE_UUID, "");
            return TextUtils.isEmpty(v) ? "" : v.trim();
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * On the first call this generates a random UUID and persists it. Later calls return the same
     * trimmed value until resetDeviceId removes it. Any failure returns "" and nothing is stored.
     */
    public String getOrCreateDeviceId() {
        try {
            String v = prefs.getString(KEY_DEVICE_UUID, "");
            if (!TextUtils.isEmpty(v)) return v.trim();
            String uuid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply();
            return uuid;
        } catch (Throwable ignore) {
            return "";
        }
    }

    /**
     * After removal, the next getOrCreateDeviceId call generates and stores a new id.
     */
    public void resetDeviceId() {
        try { prefs.edit().remove(KEY_DEVICE_UUID).apply(); } catch (Throwable ignore) {}
    }

    /**
     * The typed list setters store a null list as "[]". Each getter parses with a TypeToken and
     * returns a new empty list for empty or malformed text.
     */
    public void setLiveCategories(List<CategoryModel> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_LIVE_CATEGORIES, json).apply();
    }
    public List<CategoryModel> getLiveCategories() {
        String json = prefs.getString(KEY_LIVE_CATEGORIES, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<CategoryModel>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    public void setLiveStreams(List<LiveStream> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_LIVE_STREAMS, json).apply();
    }
    public List<LiveStream> getLiveStreams() {
        String json = prefs.getString(KEY_LIVE_STREAMS, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<LiveStream>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void setVodCategories(List<CategoryModel> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_VOD_CATEGORIES, json).apply();
    }
    public List<CategoryModel> getVodCategories() {
        String json = prefs.getString(KEY_VOD_CATEGORIES, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<CategoryModel>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public void setVodStreams(List<VodStream> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_VOD_STREAMS, json).apply();
    }

    public List<VodStream> getVodStreams() {
        String json = prefs.getString(KEY_VOD_STREAMS, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<VodStream>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    /**
     * Returns the stored text as is, without the blank check that getVodStreams applies.
     */
    public String getVodStreamsJson() {
        return prefs.getString(KEY_VOD_STREAMS, "[]");
    }

    public void setSeriesCategories(List<CategoryModel> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_SERIES_CATEGORIES, json).apply();
    }
    public List<CategoryModel> getSeriesCategories() {
        String json = prefs.getString(KEY_SERIES_CATEGORIES, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<CategoryModel>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
    public void setSeriesStreams(List<SeriesStream> list) {
        String json = (list == null) ? "[]" : gson.toJson(list);
        prefs.edit().putString(KEY_SERIES_STREAMS, json).apply();
    }
    public List<SeriesStream> getSeriesStreams() {
        String json = prefs.getString(KEY_SERIES_STREAMS, "[]");
        if (TextUtils.isEmpty(json)) return new ArrayList<>();
        try {
            return gson.fromJson(json, new TypeToken<List<SeriesStream>>(){}.getType());
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * These setters store the caller's JSON text without validating it. Null becomes "[]".
     */
    public void setSharedPreferenceXcLiveCategories(String json) {
        prefs.edit().putString(XC_LIVE_CATEGORIES, json == null ? "[]" : json).apply();
    }
    /**
     * Prefers the raw key. If it is missing or empty, this reads the Gson-written live categories
     * key instead. For example, after only setLiveCategories has been called, it returns that
     * JSON. If both keys hold "", it returns "" because the fallback read supplies "" rather than
     * null.
     */
    public String getSharedPreferenceXcLiveCategories() {
        String v = prefs.getString(XC_LIVE_CATEGORIES, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_LIVE_CATEGORIES, "[]");
        return v == null ? "[]" : v;
    }

    public void setSharedPreferenceXcLiveStreams(String json) {
        prefs.edit().putString(XC_LIVE_STREAMS, json == null ? "[]" : json).apply();
    }
    /**
     * Same fallback as the categories getter, paired with the Gson-written live streams key.
     */
    public String getSharedPreferenceXcLiveStreams() {
        String v = prefs.getString(XC_LIVE_STREAMS, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_LIVE_STREAMS, "[]");
        return v == null ? "[]" : v;
    }

    public void setSharedPreferenceXcVodCategories(String json) {
        prefs.edit().putString(XC_VOD_CATEGORIES, json == null ? "[]" : json).apply();
    }
    /**
     * Falls back to the Gson-written VOD categories key when the raw key is missing or empty.
     */
    public String getSharedPreferenceXcVodCategories() {
        String v = prefs.getString(XC_VOD_CATEGORIES, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_VOD_CATEGORIES, "[]");
        return v == null ? "[]" : v;
    }

    public void setSharedPreferenceXcVodList(String json) {
        prefs.edit().putString(XC_VOD_LIST, json == null ? "[]" : json).apply();
    }
    /**
     * The raw VOD list pairs with the Gson-written VOD streams key.
     */
    public String getSharedPreferenceXcVodList() {
        String v = prefs.getString(XC_VOD_LIST, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_VOD_STREAMS, "[]");
        return v == null ? "[]" : v;
    }

    public void setSharedPreferenceXcSeriesCategories(String json) {
        prefs.edit().putString(XC_SERIES_CATEGORIES, json == null ? "[]" : json).apply();
    }
    /**
     * Falls back to the Gson-written series categories key.
     */
    public String getSharedPreferenceXcSeriesCategories() {
        String v = prefs.getString(XC_SERIES_CATEGORIES, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_SERIES_CATEGORIES, "[]");
        return v == null ? "[]" : v;
    }

    public void setSharedPreferenceXcSeriesList(String json) {
        prefs.edit().putString(XC_SERIES_LIST, json == null ? "[]" : json).apply();
    }
    /**
     * The raw series list pairs with the Gson-written series streams key.
     */
    public String getSharedPreferenceXcSeriesList() {
        String v = prefs.getString(XC_SERIES_LIST, null);
        if (TextUtils.isEmpty(v)) v = prefs.getString(KEY_SERIES_STREAMS, "[]");
        return v == null ? "[]" : v;
    }

    /**
     * Read-modify-write: loads both maps, stores the payload and the current time under the same
     * id, then writes both maps in one editor so each payload stays paired with its time. Ids of
     * zero or less are ignored, and a null payload is stored as "[]". If either stored map fails
     * to parse, the save is skipped and the old state is kept.
     */
    public void saveEpgForStream(int streamId, String epgJson) {
        if (streamId <= 0) return;
        if (epgJson == null) epgJson = "[]";

        String cacheJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson = prefs.getString(KEY_EPG_CACHE_TIME, "{}");

        try {
            JSONObject cache = new JSONObject(TextUtils.isEmpty(cacheJson) ? "{}" : cacheJson);
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);

            String key = String.valueOf(streamId);
            cache.put(key, epgJson);
            times.put(key, System.currentTimeMillis());

            prefs.edit()
                    .putString(KEY_EPG_CACHE_JSON, cache.toString())
                    .putString(KEY_EPG_CACHE_TIME, times.toString())
                    .apply();
        } catch (Exception ignore) {}
    }

    /**
     * Returns null when the id is non-positive, has no payload, has expired or cannot be parsed.
     * For example, an entry saved at 1,000,000 and read at 2,900,000 is 1,900,000 ms old, which
     * exceeds 1,800,000, so the result is null even though the payload stays stored.
     */
    public String getEpgJsonForStream(int streamId) {
        if (streamId <= 0) return null;

        String cacheJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson = prefs.getString(KEY_EPG_CACHE_TIME, "{}");

        try {
            JSONObject cache = new JSONObject(TextUtils.isEmpty(cacheJson) ? "{}" : cacheJson);
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);

            String key = String.valueOf(streamId);
            if (!cache.has(key)) return null;

            long t = times.optLong(key, 0L);
            // An entry with no recorded time is returned as is and never expires in this method.
            if (t <= 0) return cache.optString(key, null);

            long now = System.currentTimeMillis();
            if (now - t > EPG_TTL_MS) return null;

            return cache.optString(key, null);
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Unlike getEpgJsonForStream, a missing time counts as stale. An entry exactly 1,800,000 ms
     * old still counts as fresh because the comparison is <=.
     */
    public boolean isEpgFresh(int streamId) {
        if (streamId <= 0) return false;
        String timesJson = prefs.getString(KEY_EPG_CACHE_TIME, "{}");
        try {
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);
            long t = times.optLong(String.valueOf(streamId), 0L);
            if (t <= 0) return false;
            long now = System.currentTimeMillis();
            return (now - t) <= EPG_TTL_MS;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Removes both per-stream maps and the per-channel time map, and resets the last-update time
     * to 0 so isXmltvFresh returns false. The per-channel program payloads under the prefix stay
     * stored, but with no times left isXmltvChannelFresh reports them stale.
     */
    public void clearEpgCache() {
        prefs.edit().remove(KEY_EPG_CACHE_JSON).remove(KEY_EPG_CACHE_TIME).apply();
        prefs.edit().remove(KEY_XMLTV_CH_TIME).apply();
        prefs.edit().putLong(KEY_XMLTV_LAST_TS, 0L).apply();
    }

    /**
     * Uses the same read-modify-write on both maps, so the payload and its time are removed
     * together. If parsing fails, nothing changes.
     */
    public void removeEpgForStream(int streamId) {
        if (streamId <= 0) return;
        String cacheJson = prefs.getString(KEY_EPG_CACHE_JSON, "{}");
        String timesJson = prefs.getString(KEY_EPG_CACHE_TIME, "{}");
        try {
            JSONObject cache = new JSONObject(TextUtils.isEmpty(cacheJson) ? "{}" : cacheJson);
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);
            String key = String.valueOf(streamId);
            cache.remove(key);
            times.remove(key);
            prefs.edit()
                    .putString(KEY_EPG_CACHE_JSON, cache.toString())
                    .putString(KEY_EPG_CACHE_TIME, times.toString())
                    .apply();
        } catch (Exception ignore) {}
    }

    public long getXmltvLastUpdateTs() { return prefs.getLong(KEY_XMLTV_LAST_TS, 0L); }

    public void setXmltvLastUpdateTs(long ts) { prefs.edit().putLong(KEY_XMLTV_LAST_TS, ts).apply(); }

    /**
     * The comparison is strict, so a value exactly 21,600,000 ms old is stale, unlike the <= used
     * in the per-stream checks.
     */
    public boolean isXmltvFresh() {
        long t = getXmltvLastUpdateTs();
        if (t <= 0) return false;
        return (System.currentTimeMillis() - t) < XMLTV_TTL_MS;
    }

    /**
     * The channel id is trimmed, so " abc " and "abc" share one key. The payload and its time are
     * written by separate editors, so the payload is still saved when the time map cannot be
     * parsed.
     */
    public void saveXmltvProgramsForChannel(String channelId, String programsJson) {
        if (channelId == null) return;
        String id = channelId.trim();
        if (id.isEmpty()) return;

        String key = KEY_XMLTV_CH_PREFIX + id;
        String payload = (programsJson == null) ? "[]" : programsJson;
        prefs.edit().putString(key, payload).apply();

        try {
            String timesJson = prefs.getString(KEY_XMLTV_CH_TIME, "{}");
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);
            times.put(id, System.currentTimeMillis());
            prefs.edit().putString(KEY_XMLTV_CH_TIME, times.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Never returns null: null, blank and unknown ids all give "[]".
     */
    public String getXmltvProgramsForChannel(String channelId) {
        if (channelId == null) return "[]";
        String id = channelId.trim();
        if (id.isEmpty()) return "[]";
        String key = KEY_XMLTV_CH_PREFIX + id;
        String json = prefs.getString(key, "[]");
        return TextUtils.isEmpty(json) ? "[]" : json;
    }

    /**
     * The caller chooses the age limit. For example, with ttlMs 3,600,000, an entry saved
     * 3,600,000 ms ago is still fresh. A missing time or an unparsable time map counts as stale.
     */
    public boolean isXmltvChannelFresh(String channelId, long ttlMs) {
        if (channelId == null) return false;
        String id = channelId.trim();
        if (id.isEmpty()) return false;
        try {
            String timesJson = prefs.getString(KEY_XMLTV_CH_TIME, "{}");
            JSONObject times = new JSONObject(TextUtils.isEmpty(timesJson) ? "{}" : timesJson);
            long t = times.optLong(id, 0L);
            if (t <= 0) return false;
            long now = System.currentTimeMillis();
            return (now - t) <= ttlMs;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * A null id is stored as "", which getLastStreamId reports as null.
     */
    public void saveLastStreamId(String id) { prefs.edit().putString(KEY_LAST_STREAM_ID, id == null ? "" : id).apply(); }
    /**
     * Returns null instead of "" when nothing meaningful is stored.
     */
    public String getLastStreamId() {
        String v = prefs.getString(KEY_LAST_STREAM_ID, null);
        return TextUtils.isEmpty(v) ? null : v;
    }

    /**
     * The value is trimmed before storing, and null is stored as "".
     */
    public void saveLastLiveCategoryId(String id) {
        try {
            prefs.edit().putString(KEY_LAST_LIVE_CATEGORY_ID, id == null ? "" : id.trim()).apply();
        } catch (Throwable ignore) {}
    }

    public String getLastLiveCategoryId() {
        try {
            String v = prefs.getString(KEY_LAST_LIVE_CATEGORY_ID, "");
            return TextUtils.isEmpty(v) ? "" : v.trim();
        } catch (Throwable ignore) { return ""; }
    }

    /**
     * Returns a new list parsed on each call, so changing it has no effect on the stored value.
     */
    public List<String> getRecentLiveIds() {
        return getRecentLiveIdsInternal();
    }
    /**
     * Moves the id to the front: every existing copy is removed, the id is inserted at index 0,
     * and the tail is cut past MAX_RECENT_LIVE. For example, [b, a, c] plus a gives [a, b, c].
     * Empty or null ids are ignored.
     */
    public void addRecentLiveById(String streamId) {
        if (TextUtils.isEmpty(streamId)) return;
        List<String> list = getRecentLiveIdsInternal();
        // Scanning backward keeps the remaining indices valid while elements are removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (streamId.equals(list.get(i))) list.remove(i);
        }
        list.add(0, streamId);
        while (list.size() > MAX_RECENT_LIVE) list.remove(list.size() - 1);
        saveRecentLiveIdsInternal(list);
    }
    /**
     * Writes "[]" instead of removing the key, so later reads parse an empty list.
     */
    public void clearRecentLive() {
        prefs.edit().putString(KEY_RECENT_LIVE_IDS, "[]").apply();
    }

    /**
     * Alias that returns the same list as getRecentLiveIds.
     */
    public List<String> getRecentLiveStreamIds() {
        return getRecentLiveIds();
    }

    /**
     * Alias that goes through the same move-to-front and size cap as addRecentLiveById.
     */
    public void addRecentLiveStreamId(String streamId) {
        addRecentLiveById(streamId);
    }

    /**
     * A stored "null" parses to null, which the next check replaces with an empty list.
     */
    private List<String> getRecentLiveIdsInternal() {
        try {
            String json = prefs.getString(KEY_RECENT_LIVE_IDS, "[]");
            if (TextUtils.isEmpty(json)) json = "[]";
            List<String> list = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            if (list == null) list = new ArrayList<>();
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private void saveRecentLiveIdsInternal(List<String> ids) {
        try {
            if (ids == null) ids = new ArrayList<>();
            String json = gson.toJson(ids);
            prefs.edit().putString(KEY_RECENT_LIVE_IDS, json).apply();
        } catch (Throwable ignore) {}
    }

    /**
     * Ids are stored as decimal strings and an id already present is not added again, so the list
     * works as a set that keeps insertion order. Ids of zero or less are ignored.
     */
    public void addFavoriteLive(int streamId) {
        if (streamId <= 0) return;
        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            if (ids == null) ids = new ArrayList<>();
            String val = String.valueOf(streamId);
            if (!ids.contains(val)) ids.add(val);
            prefs.edit().putString(KEY_FAV_LIVE_IDS, gson.toJson(ids)).apply();
        } catch (Exception ignore) {}
    }

    /**
     * remove(Object) compares the decimal string, removing the first match. Because add skips ids
     * already present, that match is the only one.
     */
    public void removeFavoriteLive(int streamId) {
        if (streamId <= 0) return;
        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            if (ids == null) ids = new ArrayList<>();
            ids.remove(String.valueOf(streamId));
            prefs.edit().putString(KEY_FAV_LIVE_IDS, gson.toJson(ids)).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Returns false for non-positive ids, for ids not in the list and for unreadable stored text.
     */
    public boolean isFavoriteLive(int streamId) {
        if (streamId <= 0) return false;
        try {
            String json = prefs.getString(KEY_FAV_LIVE_IDS, "[]");
            List<String> ids = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            if (ids == null) ids = new ArrayList<>();
            return ids.contains(String.valueOf(streamId));
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * commit() writes synchronously, unlike the apply() used elsewhere, so the PIN is on disk when
     * this returns. The value is trimmed, and null is stored as "", which getParentalPin reports
     * as null.
     */
    public void setParentalPin(String pin) {
        prefs.edit().putString(KEY_PARENTAL_PIN, pin == null ? "" : pin.trim()).commit();
    }


    /**
     * Returns the trimmed PIN, or null when it is missing or empty.
     */
    public String getParentalPin() {
        String v = prefs.getString(KEY_PARENTAL_PIN, null);
        return TextUtils.isEmpty(v) ? null : v.trim();
    }

    /**
     * True only when getParentalPin returns a non-empty value.
     */
    public boolean hasParentalPin() {
        return !TextUtils.isEmpty(getParentalPin());
    }

    public void clearParentalPin() {
        prefs.edit().remove(KEY_PARENTAL_PIN).apply();
    }


    /**
     * Removes every key in this file, including login, caches, device id, favorites and the PIN.
     */
    public void clearAll() { prefs.edit().clear().apply(); }
}
