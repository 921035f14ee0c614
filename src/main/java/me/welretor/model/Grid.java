/*
 * Describes one home-grid entry as parsed by Gson: its title, a Url object, an icon and the
 * entry's micro-app properties. getAndroidUrl reaches the Url's Android address without failing on
 * a null Url. The icon is given either as an image address or as a bundled drawable name, together
 * with an icon type. Every field has a setter, so entries in Configuration's live grid list can be
 * rewritten in place before the event is saved.
 */
package me.welretor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import me.welretor.bottombar.TabConfig;

/**
 * One entry (tab) of the event's home grid.
 */
public class Grid implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("Title")
    private String mTitle;
    @SerializedName("Url")
    private Url mUrl;
    /** Image address of the icon; null when a bundled drawable is used instead. */
    @SerializedName("Icon")
    private String mIcon;
    /** Entry name of a bundled drawable, e.g. "activity". */
    @SerializedName("IconResourceName")
    private String mIconResourceName;
    @SerializedName("IconType")
    private TabConfig.IconType mIconType;
    /**
     * Starts as a fresh instance, so a Grid built with new Grid() or parsed from JSON without this
     * key has non-null properties; setMicroAppsProperty can still put null here.
     */
    @SerializedName("MicroAppsProperty")
    private MicroAppsProperty mMicroAppsProperty = new MicroAppsProperty();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public Url getUrl() {
        return mUrl;
    }

    public void setUrl(Url url) {
        mUrl = url;
    }

    /** Same value as getUrl().getAndroid(), null without a Url. */
    public String getAndroidUrl() {
        return mUrl == null ? null : mUrl.getAndroid();
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        mIcon = icon;
    }

    public String getIconResourceName() {
        return mIconResourceName;
    }

    public void setIconResourceName(String iconResourceName) {
        mIconResourceName = iconResourceName;
    }

    public TabConfig.IconType getIconType() {
        return mIconType;
    }

    public void setIconType(TabConfig.IconType iconType) {
        mIconType = iconType;
    }

    public MicroAppsProperty getMicroAppsProperty() {
        return mMicroAppsProperty;
    }

    public void setMicroAppsProperty(MicroAppsProperty microAppsProperty) {
        mMicroAppsProperty = microAppsProperty;
    }
}
