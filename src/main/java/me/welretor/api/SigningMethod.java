/*
 * Chooses which tokens ApiRequest.getHeaders adds. Only USER_PASSWORD_TOKEN is checked there; any
 * other value sends just the bearer token.
 */
package me.welretor.api;

/**
 * How an ApiRequest is signed. Every request carries the identity (sign-in) access token of the
 * account; USER_PASSWORD_TOKEN adds the password token of the user linked to the current event,
 * GLOBAL_USER_PASSWORD_TOKEN sends the account's identity only (calls made before or across events).
 */
public enum SigningMethod {
    USER_PASSWORD_TOKEN,
    GLOBAL_USER_PASSWORD_TOKEN
}
