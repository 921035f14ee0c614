/*
 * Holds one user reference, set in the constructor and returned unchanged by getUser, so
 * subscribers must handle the null case.
 */
package me.welretor.events;

import me.welretor.model.User;

/**
 * Posted on the default EventBus when a social network was connected or disconnected; carries the
 * updated user (null when the refresh failed).
 */
public class SocialNetworkStateUpdatedEvent {
    private final User mUser;

    public SocialNetworkStateUpdatedEvent(User user) {
        mUser = user;
    }

    public User getUser() {
        return mUser;
    }
}
