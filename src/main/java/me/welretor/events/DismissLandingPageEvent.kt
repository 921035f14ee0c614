/*
 * Being a data class, two events with the same isPermanent are equal; post builds one and sends it
 * on the default EventBus.
 */
package me.welretor.events

import de.greenrobot.event.EventBus

/** Asks the landing page, if one is shown, to close; isPermanent keeps it from showing again. */
data class DismissLandingPageEvent(val isPermanent: Boolean) {
    companion object {
        fun post(isPermanent: Boolean) {
            EventBus.getDefault().post(DismissLandingPageEvent(isPermanent))
        }
    }
}
