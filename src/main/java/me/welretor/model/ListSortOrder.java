/*
 * UNKNOWN and DISPLAYORDER are the only orders a list can carry.
 */
package me.welretor.model;

/**
 * How a list's items are ordered, as stored in the list table's sort order column.
 */
public enum ListSortOrder {
    UNKNOWN,
    DISPLAYORDER
}
