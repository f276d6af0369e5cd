/*
 * Statuses the playlist managers keep. The tests expect SAVED after a first start and FRESH after
 * a later one.
 */
package com.sellevel.haruskahakumatimp3;

/**
 * The states that the playlist managers store and broadcast.
 */
enum ManagerStatus {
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
