/*
 * Holds one extension entry read from JSON by Gson under the keys Name, Version, BaseVersions and
 * Url, and turns it into a ReactExtension for a given route and set of initial props.
 */
package me.welretor.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import me.welretor.reactsdk.model.ReactExtension
import org.apache.commons.lang3.StringUtils

data class Extension (
        @SerializedName(value = "Name") val name: String,
        @SerializedName(value = "Version") val version: String,
        @SerializedName(value = "BaseVersions") val baseVersions: Array<String>,
        @SerializedName(value = "Url") val url: String
): Serializable  {
    /**
     * The url is passed with its last '#' and everything after it removed, so "bundle.js#a"
     * becomes "bundle.js", while a url with no '#' is passed whole; initProps is stored by
     * reference, so later changes to the map show in the result.
     */
    fun toReactExtension(routeUrl : String, initProps: MutableMap<String, String>): ReactExtension {
        return ReactExtension(name, version, baseVersions, StringUtils.substringBeforeLast(url, "#"), routeUrl, initProps)
    }

    // Compares baseVersions by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Extension

        if (name != other.name) return false
        if (version != other.version) return false
        if (!baseVersions.contentEquals(other.baseVersions)) return false
        if (url != other.url) return false

        return true
    }

    /**
     * Hashes the array with contentHashCode so that two Extensions that are equal under equals,
     * but hold separate identical baseVersions arrays, get the same hash.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + baseVersions.contentHashCode()
        result = 31 * result + url.hashCode()
        return result
    }
}
