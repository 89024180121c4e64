/*
 * Plain constants with no fields or behavior; loading and expanding each have a cancelled value,
 * while saving has none.
 */
package com.pridarex.justinbieber.song;

/**
 * What a playlist manager is doing, or how its last request ended.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
