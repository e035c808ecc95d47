/*
 * One row of the category settings list: either a section header for a content type, with its
 * label and child count, or a single category of that type. The constructor is private and reached
 * only through the two factories, so headers always carry a null id and categories a zero count.
 */
package com.evralio.play.settings;

import androidx.annotation.Nullable;

public class CategorySettingItem {

    public static final int KIND_HEADER = 0;
    public static final int KIND_CATEGORY = 1;

    public final int kind;
    public final String type;
    public final String categoryId;
    public final String categoryName;
    /**
     * Meaningful only for headers; category rows always hold 0.
     */
    public final int childCount;

    private CategorySettingItem(int kind,
                                String type,
                                @Nullable String categoryId,
                                @Nullable String categoryName,
                                int childCount) {
        this.kind = kind;
        this.type = type;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.childCount = childCount;
    }

    public static CategorySettingItem category(String type,
                                               String categoryId,
                                               String categoryName) {
        return new CategorySettingItem(KIND_CATEGORY, type, categoryId, categoryName, 0);
    }

    /**
     * The header's name is the type label, for example "Filmes" for vod, so the adapter can show
     * categoryName for both kinds of row.
     */
    public static CategorySettingItem header(String type, int childCount) {
        return new CategorySettingItem(
                KIND_HEADER,
                type,
                null,
                CategoryPrefsHelper.typeLabel(type),
                childCount
        );
    }

    public boolean isHeader() {
        return kind == KIND_HEADER;
    }
}
