/*
 * Describes a React plugin bundle to load, with its name, versions, bundle url, route and string
 * props. It can turn the props into an Android Bundle and resolve the bundle url, without its
 * fragment, through ReactUtils. It can also build a legacy instance from a bare url, with an empty
 * name and version and the base bundle version read from resources.
 */
package me.welretor.reactsdk.model

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import java.io.Serializable
import me.welretor.reactsdk.R
import me.welretor.reactsdk.ReactUtils
import org.apache.commons.lang3.StringUtils

data class ReactExtension (val name: String,
                      val version: String,
                      val baseVersions: Array<String>,
                      val url: String,
                      val routeUrl: String,
                      val initProps: MutableMap<String, String>) : Serializable {

    /**
     * Builds a new Bundle on each call, so changes to the returned Bundle do not reach initProps,
     * and an empty map gives an empty Bundle.
     */
    fun getInitPropsAsBundle(): Bundle {
        val initialProps = Bundle()
        for(key in initProps.keys) {
            initialProps.putString(key, initProps[key])
        }
        return initialProps
    }

    /**
     * Only the url passed to ReactUtils loses its '#' fragment; the url stored in this object
     * keeps it.
     */
    fun getConfiguredUrl(res : Resources): String {
        return ReactUtils.configurePluginUrl(res, StringUtils.substringBeforeLast(url, "#"))
    }

    // Compares baseVersions by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReactExtension

        if (name != other.name) return false
        if (version != other.version) return false
        if (!baseVersions.contentEquals(other.baseVersions)) return false
        if (url != other.url) return false
        if (routeUrl != other.routeUrl) return false
        // Maps are compared entry by entry, so two instances whose props have the same entries in
        // different map objects are equal.
        if (initProps != other.initProps) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + baseVersions.contentHashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + routeUrl.hashCode()
        result = 31 * result + initProps.hashCode()
        return result
    }

    companion object {
        const val PROP_SUGGESTED_TITLE = "suggestedTitle"

        @JvmStatic
        fun createLegacyReactExtension(context: Context, url: String): ReactExtension {
            // The same url fills both url and routeUrl, and each call gets its own empty HashMap
            // for props.
            return ReactExtension("", "", arrayOf(context.getString(R.string.react_plugin_base_bundle_version)), url, url, HashMap<String, String>())
        }
    }

}
