/*
 * Defines five integer kind constants, 0 through 4, and a source-retained annotation for marking
 * int values as kinds.
 */
package com.galsario.streamer.device;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface KindConstants {
    int KIND_0 = 0;
    int KIND_1 = 1;
    int KIND_2 = 2;
    int KIND_3 = 3;
    int KIND_4 = 4;

    @Retention(RetentionPolicy.SOURCE)
    @interface KindAnnotation {
    }
}
