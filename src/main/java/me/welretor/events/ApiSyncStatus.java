package me.welretor.events;

/**
 * State of the pending-lead upload, carried by {@link ApiSyncEvent}.
 */
public enum ApiSyncStatus {
    /** A lead is being sent to the server. */
    SYNCING,
    /** The queue of pending leads is empty. */
    NOTHING_TO_SYNC,
    /** The last upload failed for lack of network; posted sticky until the next attempt. */
    NO_NETWORK
}
