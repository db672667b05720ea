/*
 * Unchecked exception for scheduling failures that carries the FulongActionJson action involved,
 * available through getAction.
 */
package com.galsario.streamer.schedule;

import com.galsario.fulong.json.FulongActionJson;

public class ScheduleException extends RuntimeException {
    private final FulongActionJson action;
    public ScheduleException(String msg, FulongActionJson action) {
        super(msg);
        this.action = action;
    }

    public FulongActionJson getAction() {
        return action;
    }
}
