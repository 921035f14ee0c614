/*
 * LINKEDIN and TWITTER are the only partners modelled.
 */
package me.welretor.model;

/**
 * Outside networks whose OAuth tokens the server keeps for the user.
 */
public enum OAuthPartner {
    LINKEDIN,
    TWITTER
}
