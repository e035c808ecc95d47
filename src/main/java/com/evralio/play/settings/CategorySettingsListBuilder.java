/*
 * Builds the flat row list for the category settings screens and filters it by which types are
 * expanded. For each type it loads every stored category, calls ensureOrder, sorts by the stored
 * order, and emits a header followed by one row per category. filterExpanded then trims that list
 * for display without changing the full list.
 */
package com.evralio.play.settings;

import android.content.Context;

import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Rows of the category settings: per type a header with its count, then its categories in the
 * stored order (hidden ones included, so they can be shown again).
 */
public final class CategorySettingsListBuilder {

    private CategorySettingsListBuilder() {
    }

    public static List<CategorySettingItem> build(Context context, PreferenceHelper prefs) {
        List<CategorySettingItem> rows = new ArrayList<>();
        for (String type : CategoryPrefsHelper.allTypes()) {
            List<CategoryModel> cats = CategoryPrefsHelper.getAllCategories(prefs, type);
            CategoryPrefsHelper.ensureOrder(context, type, cats);
            List<String> order = CategoryPrefsHelper.getOrderIds(context, type);
            Collections.sort(cats, (a, b) -> Integer.compare(position(order, a), position(order, b)));

            rows.add(CategorySettingItem.header(type, cats.size()));
            for (CategoryModel c : cats) {
                rows.add(CategorySettingItem.category(type, c.getCategoryId(), c.getCategoryName()));
            }
        }
        return rows;
    }

    private static int position(List<String> order, CategoryModel c) {
        // Ids are matched after trimming, and a null id is read as "". An id missing from the
        // order sorts last, and because the sort is stable such ids keep their loaded order. With
        // order [7, 3], categories 3, 9, 7 come out as 7, 3, 9.
        int i = order.indexOf(c.getCategoryId() == null ? "" : c.getCategoryId().trim());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    /**
     * Every header, and the categories of expanded types only.
     */
    public static List<CategorySettingItem> filterExpanded(List<CategorySettingItem> rows,
                                                           Set<String> expandedTypes) {
        List<CategorySettingItem> out = new ArrayList<>();
        for (CategorySettingItem row : rows) {
            // Headers are always kept, so a collapsed type still shows its header and count.
            if (row.isHeader() || expandedTypes.contains(row.type)) out.add(row);
        }
        return out;
    }
}
