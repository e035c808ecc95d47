/*
 * Gson maps category_id and category_name onto this holder, and the setters let code build or
 * change a category by hand.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

/**
 * One category of the live, VOD or series lists.
 */
public class CategoryModel {

    /**
     * The id stays a String as sent; the settings code compares it as text, trimmed.
     */
    @SerializedName("category_id")
    private String categoryId;

    @SerializedName("category_name")
    private String categoryName;

    public String getCategoryId() { return categoryId; }
    public void setCategoryId(String categoryId) { this.categoryId = categoryId; }
    public String getCategoryName() { return categoryName; }
    public void setCategoryName(String categoryName) { this.categoryName = categoryName; }
}
