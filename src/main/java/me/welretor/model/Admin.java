/*
 * Gson model of an event, filled from the API's PascalCase fields and exposed through getters
 * only. resolveRouteToExtension maps a route to one of mExtensions, and sortEventsByStartDate
 * orders a list of events.
 */
package me.welretor.model;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.repacked.StringUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An event ("application") of the platform, with its configuration once downloaded. The inherited
 * Updated date is when the server last changed the event's config.
 */
public class Admin extends BaseModel {
    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    private String mId;
    @SerializedName("Name")
    private String mName;
    /** Shown as the location line of the event picker. */
    @SerializedName("Description")
    private String mDescription;
    @SerializedName("Icon")
    private String mIcon;
    @SerializedName("StartDate")
    private Date mStartDate;
    @SerializedName("EndDate")
    private Date mEndDate;
    @SerializedName("AssetPackageUrl")
    private String mAssetPackageUrl;
    @SerializedName("BundleId")
    private String mBundleId;
    @SerializedName("Configuration")
    private Configuration mConfiguration;
    /** The React extensions the event offers. */
    @SerializedName("Extensions")
    private List<Extension> mExtensions;

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getIcon() {
        return mIcon;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public String getAssetPackageUrl() {
        return mAssetPackageUrl;
    }

    public String getBundleId() {
        return mBundleId;
    }

    public Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * The event's extension a route opens: by name for dd://extensions/{name}, by bundle URL
     * (without its "#" part) for an http(s) "#plugin" route; null when none matches.
     */
    public Extension resolveRouteToExtension(String route) {
        if (mExtensions == null || route == null) {
            return null;
        }
        Uri uri = Uri.parse(route);
        // byName needs both the extensions host and a first path segment; with the host but no
        // path, the route falls back to bundle URL matching against the whole route.
        boolean byName = "extensions".equalsIgnoreCase(uri.getHost()) && !uri.getPathSegments().isEmpty();
        for (Extension extension : mExtensions) {
            // The first match in list order wins. Names compare ignoring case, URLs exactly;
            // substringBefore returns the whole string when there is no "#", so a bundle URL
            // without a fragment matches a route equal to it up to its "#".
            if (byName ? extension.getName().equalsIgnoreCase(uri.getPathSegments().get(0))
                    : StringUtils.substringBefore(extension.getUrl(), "#").equals(StringUtils.substringBefore(route, "#"))) {
                return extension;
            }
        }
        return null;
    }

    /**
     * Sorts in place, earliest start first; events without a start date go last.
     */
    public static void sortEventsByStartDate(List<Admin> events) {
        // Collections.sort is stable, so events with equal start dates keep their order.
        Collections.sort(events, new Comparator<Admin>() {
            @Override
            public int compare(Admin a, Admin b) {
                Date first = a.getStartDate();
                Date second = b.getStartDate();
                if (first == null || second == null) {
                    // Two nulls are equal; a missing first date returns 1 to move it after a dated
                    // event. With t1 before t2, {t2, none, t1} sorts to {t1, t2, none}.
                    return first == second ? 0 : (first == null ? 1 : -1);
                }
                return first.compareTo(second);
            }
        });
    }
}
