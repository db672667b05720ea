/*
 * Holds no members; the private constructor prevents any instance.
 */
package com.galsario.utils.permission;

public final class Permissions {

    private Permissions() {
    }

}
