/*
 * Event-bus message holding a selected event id and whether the selection changed; post builds one
 * and publishes it on the default EventBus.
 */
package me.welretor.events

import de.greenrobot.event.EventBus

data class EventSelectedEvent(val selectedEventId: String, val hasEventChanged: Boolean) {
    companion object {
        fun post(selectedEventId: String, hasEventChanged: Boolean) {
            EventBus.getDefault().post(EventSelectedEvent(selectedEventId, hasEventChanged))
        }
    }
}
