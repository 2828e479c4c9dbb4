/*
 * Back-button callback for screens; every implementation shown returns true.
 */
package com.cyvanor.soldanor.utils;

public interface BackHandler {
    boolean onBackPressed();
}
