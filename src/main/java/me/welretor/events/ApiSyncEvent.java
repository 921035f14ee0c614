/*
 * Wraps one ApiSyncStatus for EventBus subscribers; the status is fixed at construction, and
 * toString shows it in braces for logs.
 */
package me.welretor.events;

/**
 * EventBus event telling subscribers how the lead sync is doing.
 */
public class ApiSyncEvent {

    private final ApiSyncStatus mStatus;

    public ApiSyncEvent(ApiSyncStatus status) {
        mStatus = status;
    }

    public ApiSyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return "ApiSyncEvent{" + mStatus + "}";
    }
}
