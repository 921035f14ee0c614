/*
 * Five kinds, stored as 0 for REGULAR through 4 for EXHIBITORS.
 */
package me.welretor.model;

/** Kind of a list; the list table's type column stores the ordinal, so keep the order. */
public enum ListType {
    REGULAR, FILE, AGENDA, SPEAKERS, EXHIBITORS
}
