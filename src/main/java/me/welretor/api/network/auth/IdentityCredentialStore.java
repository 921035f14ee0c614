/*
 * A single-slot store: save replaces the credential, clear removes it, and get reads it back.
 */
package me.welretor.api.network.auth;

/**
 * Keeps the identity credential of the signed-in account.
 */
public interface IdentityCredentialStore {

    /**
     * Never null: an empty credential (no access token) when none is stored.
     */
    IdentityCredential get();

    void save(IdentityCredential credential);

    void clear();
}
