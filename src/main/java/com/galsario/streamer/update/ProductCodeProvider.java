/*
 * Supplies the product code that the add-on updater sends with each update check.
 */
package com.galsario.streamer.update;

public interface ProductCodeProvider {
    String get();
}
