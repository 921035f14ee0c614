/*
 * Single-method callback reporting the refreshed user, or null on failure.
 */
package me.welretor.social;

import javax.annotation.Nullable;

import me.welretor.model.User;

public interface UpdateUserCallback {

    void userUpdated(@Nullable User user);
}
