/*
 * Shows either a remote image or the initials of a name in one frame, never both at once. The init
 * block inflates the layout and looks up both child views, and setData then picks which one to
 * reveal based on whether the image URL is blank.
 */
package me.welretor.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import me.welretor.R
import me.welretor.image.Utils
import me.welretor.util.PicassoHelper

class RoundedRectInitialsImageView(context: Context?, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val icon: ImageView
    private val initials: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.rounded_rect_initials_imageview, this)

        icon = findViewById(R.id.icon)
        initials = findViewById(R.id.initials)
    }

    /**
     * Both views are hidden first so a reused view drops whichever mode it showed before. A null,
     * empty or whitespace-only URL falls back to initials.
     */
    fun setData(imageUrl: String?, name: String?) {
        initials.visibility = View.GONE
        icon.visibility = View.GONE

        if (!imageUrl.isNullOrBlank()) {
            PicassoHelper.with(context)
                .load(imageUrl)
                .into(icon)
            icon.visibility = View.VISIBLE
        } else {
            // The name is trimmed before parsing; a null name passes null through to
            // parseInitials.
            initials.text = Utils.parseInitials(name?.trim())
            initials.visibility = View.VISIBLE
        }
    }
}
