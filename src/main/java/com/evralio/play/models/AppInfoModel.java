/*
 * Gson-mapped server response carrying account fields, a note, a URL list, branding, ok/error
 * status and the parts of an encrypted envelope in one object. Annotated fields accept either key
 * spelling named in value and alternate, and nearly every getter swaps a missing value for a
 * default, so callers can read a partial response without null checks.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppInfoModel implements Serializable {

    @SerializedName(value = "note_title", alternate = "noteTitle")
    private String noteTitle;

    @SerializedName(value = "note_content", alternate = "noteContent")
    private String noteContent;

    @SerializedName(value = "expired_date", alternate = "expiredDate")
    private String expiredDate;

    /**
     * A primitive int, so an absent key leaves 0 rather than null, and getIsTrial has no default
     * of its own to apply.
     */
    @SerializedName(value = "is_trial", alternate = "isTrial")
    private int isTrial;

    @SerializedName(value = "pin_code", alternate = "pinCode")
    private String pinCode;

    private String panelDns;

    @SerializedName(value = "user_message", alternate = "userMessage")
    private String userMessage;

    @SerializedName(value = "user_status", alternate = "userStatus")
    private String userStatus;

    /**
     * Boxed Booleans keep an absent key apart from false; isOk and hasServerError fold null into
     * false.
     */
    @SerializedName("ok")
    private Boolean ok;

    @SerializedName("error")
    private Boolean error;

    @SerializedName("message")
    private String message;

    @SerializedName("urls")
    private List<UrlModel> urls;

    @SerializedName("branding")
    private BrandingModel branding;

    @SerializedName("detail")
    private String detail;

    // Fields of an encrypted response envelope.
    @SerializedName("ct")
    private String ct;

    @SerializedName("iv")
    private String iv;

    @SerializedName("kid")
    private String kid;

    @SerializedName("ek")
    private String ek;

    @SerializedName("tag")
    private String tag;

    @SerializedName("enc")
    private Object enc;

    @SerializedName("alg")
    private String alg;

    public String getNoteTitle() {
        return noteTitle != null ? noteTitle : "";
    }

    public String getNoteContent() {
        return noteContent != null ? noteContent : "";
    }

    public String getExpiredDate() {
        return expiredDate != null ? expiredDate : "";
    }

    public int getIsTrial() {
        return isTrial;
    }

    public String getPinCode() {
        return pinCode != null ? pinCode : "0000";
    }

    public String getPanelDns() {
        return panelDns != null ? panelDns : "";
    }

    public String getUserMessage() {
        return userMessage != null ? userMessage : "";
    }

    public String getUserStatus() {
        return userStatus != null ? userStatus : "Inactive";
    }

    public boolean isOk() {
        return ok != null && ok;
    }

    public boolean hasServerError() {
        return error != null && error;
    }

    public String getServerMessage() {
        return message != null ? message : "";
    }

    /**
     * When no list was parsed, a new empty list is returned on each call, so items added to it are
     * not stored in this object.
     */
    public List<UrlModel> getUrls() {
        return urls != null ? urls : new ArrayList<>();
    }

    /**
     * A fresh BrandingModel is built on every call when none was parsed; edits to it are lost
     * unless passed to setBranding.
     */
    public BrandingModel getBranding() {
        return branding != null ? branding : new BrandingModel();
    }

    public String getServerDetail() {
        return detail != null ? detail : "";
    }

    /**
     * The envelope getters return an empty string rather than null for absent keys, so that is how
     * a missing part shows.
     */
    public String getCt() {
        return ct != null ? ct : "";
    }

    public String getIv() {
        return iv != null ? iv : "";
    }

    public String getKid() {
        return kid != null ? kid : "";
    }

    public String getEk() {
        return ek != null ? ek : "";
    }

    public String getTag() {
        return tag != null ? tag : "";
    }

    // "enc" may arrive as a boolean, a number or a string.
    public boolean isEncryptedEnvelope() {
        // Gson fills an Object field with a Boolean, Double or String by JSON type. For example,
        // true gives true; 1 arrives as 1.0, intValue 1, true; 0 gives false; "1" or "TRUE" give
        // true, while "yes" or "0" give false.
        if (enc == null) return false;
        if (enc instanceof Boolean) return (Boolean) enc;
        if (enc instanceof Number) return ((Number) enc).intValue() == 1;
        String value = String.valueOf(enc);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public String getAlg() {
        return alg != null ? alg : "";
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public void setNoteContent(String noteContent) {
        this.noteContent = noteContent;
    }

    public void setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setIsTrial(int isTrial) {
        this.isTrial = isTrial;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public void setPanelDns(String panelDns) {
        this.panelDns = panelDns;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public void setUrls(List<UrlModel> urls) {
        this.urls = urls;
    }

    public void setBranding(BrandingModel branding) {
        this.branding = branding;
    }
}
