/*
 * Declares no members beyond an explicit public no-argument constructor.
 */
package com.galsario.fulong.task;

public final class TaskConstants2 {

    public TaskConstants2() {
    }

}
