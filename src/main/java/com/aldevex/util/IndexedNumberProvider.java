/*
 * Extends NumberProvider without adding methods, so getNumber() is its whole contract.
 */
package com.aldevex.util;

public interface IndexedNumberProvider extends NumberProvider {
}
