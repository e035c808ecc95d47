/*
 * Gson fills the logo and background URLs, and the getters turn an absent value into an empty
 * string so callers never get null.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Branding of the app info: logo and background image URLs. Missing values read as "".
 */
public class BrandingModel implements Serializable {

    /**
     * Either spelling of the key in the JSON fills the field.
     */
    @SerializedName(value = "logo_url", alternate = "logoUrl")
    private String logoUrl;

    @SerializedName(value = "background_url", alternate = "backgroundUrl")
    private String backgroundUrl;

    public String getLogoUrl() { return logoUrl != null ? logoUrl : ""; }
    public String getBackgroundUrl() { return backgroundUrl != null ? backgroundUrl : ""; }
}
