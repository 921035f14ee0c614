/*
 * Holds only the IconType enum, which tells tab code whether an icon comes from app resources or
 * from a URL.
 */
package me.welretor.bottombar;

/**
 * Tab bar configuration of a grid entry.
 */
public class TabConfig {

    /**
     * Where a tab's icon comes from: DD_ICON is an app drawable named by Grid.getIconResourceName(),
     * URL an image at Grid.getIcon().
     */
    public enum IconType {
        DD_ICON,
        URL
    }
}
