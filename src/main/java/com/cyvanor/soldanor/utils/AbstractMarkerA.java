/*
 * An empty abstract class with no members; it cannot be instantiated directly.
 */
package com.cyvanor.soldanor.utils;

public abstract class AbstractMarkerA {
}
