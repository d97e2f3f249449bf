/*
 * Reads and writes the VR overlay's visibility and depth offset in the shared Settings
 * preferences. Settings.spf must already be assigned; values default to visible and no offset.
 */
package com.mibelio.litchi.vue;

import settings.Settings;

/**
 * The VR overlay's settings, kept in the app's preferences.
 */
public final class OverlaySettings {
    public static boolean getVisible() {
        return Settings.spf.getBoolean("overlay_visible", true);
    }

    public static void setVisible(boolean visible) {
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getVisible right after this call sees the new value.
        Settings.spf.edit().putBoolean("overlay_visible", visible).apply();
    }

    /** How far the two eyes' overlays are shifted apart, as a fraction of a half's width. */
    public static float getDepthOffset() {
        // The settings panel stores values from 0 to 0.2.
        return Settings.spf.getFloat("overlay_depth_offset", 0f);
    }

    public static void setDepthOffset(float depthOffset) {
        Settings.spf.edit().putFloat("overlay_depth_offset", depthOffset).apply();
    }
}
