/*
 * Stores two preferences per content type, a set of hidden category ids and a custom order of ids,
 * as JSON string arrays in the LoginPrefs shared preferences. applyFilters reads both and rewrites
 * a caller's category list in place: it drops hidden ids, then arranges the rest by the stored
 * order and appends the unlisted ones. ensureOrder seeds the order from a category list once, and
 * moveCategory and setHidden each change a single entry and write the result back synchronously.
 * Ids are compared after trimming, and categories with blank ids are never hidden or placed by the
 * order.
 */
package com.evralio.play.settings;

import android.content.Context;
import android.text.TextUtils;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public final class CategoryPrefsHelper {

    public static final String TYPE_LIVE = "live";
    public static final String TYPE_VOD = "vod";
    public static final String TYPE_SERIES = "series";

    private static final String PREF_NAME = "LoginPrefs";
    /**
     * Each full key is the prefix plus the type, for example hidden_category_ids_vod.
     */
    private static final String KEY_HIDDEN_PREFIX = "hidden_category_ids_";
    private static final String KEY_ORDER_PREFIX = "order_category_ids_";

    private CategoryPrefsHelper() {
    }

    public static String[] allTypes() {
        return new String[]{TYPE_LIVE, TYPE_VOD, TYPE_SERIES};
    }

    public static void applyFilters(Context context,
                                    String type,
                                    List<CategoryModel> categories) {
        // A null or empty list is left alone. Otherwise the list is modified in place, so it must
        // be mutable.
        if (categories == null || categories.isEmpty()) return;

        Set<String> hidden = getHiddenIds(context, type);
        List<String> order = getOrderIds(context, type);

        Iterator<CategoryModel> it = categories.iterator();
        while (it.hasNext()) {
            CategoryModel item = it.next();
            // Null entries are skipped here and therefore stay in the list.
            if (item == null) continue;

            String categoryId = safe(item.getCategoryId());
            if (!TextUtils.isEmpty(categoryId) && hidden.contains(categoryId)) {
                it.remove();
            }
        }

        // With no stored order, the list keeps its incoming order minus the hidden categories.
        if (order == null || order.isEmpty()) return;

        Map<String, CategoryModel> byId = new HashMap<>();
        for (CategoryModel item : categories) {
            if (item == null) continue;
            String categoryId = safe(item.getCategoryId());
            if (!TextUtils.isEmpty(categoryId)) {
                byId.put(categoryId, item);
            }
        }

        // Example: categories A, B, C with the stored order [C, X, A] give C and then A from the
        // order, while X matches no category and is ignored. B is then appended in its original
        // place, for a result of C, A, B.
        List<CategoryModel> ordered = new ArrayList<>();
        Set<String> used = new HashSet<>();

        for (String id : order) {
            CategoryModel item = byId.get(id);
            if (item != null) {
                ordered.add(item);
                used.add(id);
            }
        }

        for (CategoryModel item : categories) {
            // Null entries have no id, so they stay, as they do during hiding.
            String categoryId = (item == null) ? "" : safe(item.getCategoryId());
            if (!used.contains(categoryId)) {
                ordered.add(item);
            }
        }

        // Refilled in place so that callers holding this list see the result.
        categories.clear();
        categories.addAll(ordered);
    }

    public static void applyLiveFilters(Context context,
                                        List<CategoryModel> categories) {
        // Unlike applyFilters, this also tolerates a null context.
        if (context == null || categories == null) return;
        applyFilters(context, TYPE_LIVE, categories);
    }

    /**
     * Seeds the order only when none is stored, so an existing arrangement is never overwritten.
     * An empty category list stores an empty order, which a later call will replace.
     */
    public static void ensureOrder(Context context,
                                   String type,
                                   List<CategoryModel> categories) {
        List<String> order = getOrderIds(context, type);
        if (!order.isEmpty()) return;

        List<String> ids = new ArrayList<>();
        if (categories != null) {
            for (CategoryModel item : categories) {
                if (item == null) continue;
                String categoryId = safe(item.getCategoryId());
                if (!TextUtils.isEmpty(categoryId)) {
                    ids.add(categoryId);
                }
            }
        }
        setOrderIds(context, type, ids);
    }

    public static List<CategoryModel> getAllCategories(PreferenceHelper preferenceHelper,
                                                       String type) {
        if (preferenceHelper == null) return new ArrayList<>();

        List<CategoryModel> list;
        if (TYPE_VOD.equals(type)) {
            list = preferenceHelper.getVodCategories();
        } else if (TYPE_SERIES.equals(type)) {
            list = preferenceHelper.getSeriesCategories();
        } else {
            list = preferenceHelper.getLiveCategories();
        }

        // Returns a new list, so applyFilters can change it without touching the list the
        // preference helper returned.
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /**
     * LinkedHashSet drops duplicate ids but keeps the stored order, which setHidden preserves when
     * it writes back.
     */
    private static Set<String> getHiddenIds(Context context, String type) {
        return new LinkedHashSet<>(readStringList(context, KEY_HIDDEN_PREFIX + type));
    }

    public static List<String> getOrderIds(Context context, String type) {
        return readStringList(context, KEY_ORDER_PREFIX + type);
    }

    public static boolean isHidden(Context context, String type, String categoryId) {
        // Ids are trimmed first, so " 12 " and "12" count as the same category.
        return getHiddenIds(context, type).contains(safe(categoryId));
    }

    public static void moveCategory(Context context,
                                    String type,
                                    String categoryId,
                                    boolean up) {
        List<String> order = getOrderIds(context, type);
        String target = safe(categoryId);

        // An id that is not in the stored order cannot be moved, so nothing happens until
        // ensureOrder or setOrderIds has stored an order that contains it.
        int position = order.indexOf(target);
        if (position < 0) return;

        // Moving the first entry up or the last entry down is ignored. Example: in the order [a,
        // b, c], moving c up gives [a, c, b].
        int newPosition = up ? position - 1 : position + 1;
        if (newPosition < 0 || newPosition >= order.size()) return;

        order.remove(position);
        order.add(newPosition, target);

        setOrderIds(context, type, order);
    }

    private static List<String> readStringList(Context context, String key) {
        // A missing key reads as an empty array. Unparsable JSON fails in the JSONArray
        // constructor and yields an empty list, so callers always get a mutable list.
        String raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(key, "[]");

        List<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i, ""));
            }
        } catch (Exception ignored) {
        }

        return list;
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static void saveStringList(Context context,
                                       String key,
                                       List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }

        // commit writes synchronously, so a read that follows sees the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(key, array.toString())
                .commit();
    }

    public static void setHidden(Context context,
                                 String type,
                                 String categoryId,
                                 boolean hidden) {
        // Reads, edits and rewrites the whole set. A blank id is ignored and nothing is written.
        Set<String> values = new LinkedHashSet<>(getHiddenIds(context, type));
        String target = safe(categoryId);
        if (TextUtils.isEmpty(target)) return;

        if (hidden) {
            values.add(target);
        } else {
            values.remove(target);
        }

        saveStringList(context, KEY_HIDDEN_PREFIX + type, new ArrayList<>(values));
    }

    public static void setOrderIds(Context context,
                                   String type,
                                   List<String> values) {
        saveStringList(
                context,
                KEY_ORDER_PREFIX + type,
                values == null ? new ArrayList<>() : values
        );
    }

    public static String typeLabel(String type) {
        // Any type other than vod or series, including null, gets the live-channel label.
        if (TYPE_VOD.equals(type)) return "Filmes";
        if (TYPE_SERIES.equals(type)) return "Séries";
        return "Canais";
    }
}
