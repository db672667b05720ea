/*
 * Declares a final class with no members, so it holds no constants.
 */
package com.galsario.fulong.task.src;

public final class TaskConstants {
}
