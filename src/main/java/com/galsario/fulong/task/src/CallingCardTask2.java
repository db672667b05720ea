/*
 * Updates a calling card named by a key and a type, with optional fields gathered through the
 * nested builder, and keeps the parsed reply. The constructor is private, so instances come only
 * from CallingCardTaskBuilder, whose with* methods write straight into the task it holds. onResult
 * submits the update on sequence 0 as sequence 1. On sequence 1, with code 2 and response code
 * 20200, it stores the reply for getCallingCard.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpdateCallingCardRequest;
import com.galsario.fulong.json.FulongCallingCardJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class CallingCardTask2 extends FulongTask {
    private final String cardKey;

    private final String cardType;

    private String title;

    private String alias;

    private String note;

    /**
     * Declared as Integer so it stays null when withPriority is never called, and withPriority
     * boxes its int argument.
     */
    private Integer priority;

    /**
     * Null until a 20200 reply is stored on sequence 1.
     */
    private FulongCallingCardJson callingCard;

    private CallingCardTask2(FulongContext context, String cardKey, String cardType) {
        super(context);
        this.cardKey = cardKey;
        this.cardType = cardType;
    }

    public FulongCallingCardJson getCallingCard() {
        return callingCard;
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // title goes to setName, priority to setStatus, alias to setApplicationName and
                // note to setDefaultAssigneeId, and any field never set is passed as null.
                UpdateCallingCardRequest request = new UpdateCallingCardRequest.UpdateCallingCardRequestBuilder(getConfig(), cardKey, cardType)
                                                        .setName(title)
                                                        .setStatus(priority)
                                                        .setApplicationName(alias)
                                                        .setDefaultAssigneeId(note)
                                                        .build();
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
                                // The cast throws ClassCastException if the data is another type.
                                callingCard = (FulongCallingCardJson)response.getData();
                                break;
                        }
                    }
                    break;
                }
            }
            break;
        }

        return super.onResult(sequence, src, code, response);
    }

    public static class CallingCardTaskBuilder {
        /**
         * One task belongs to each builder. build returns this same instance every time, so with*
         * calls made after build still change the built task.
         */
        private CallingCardTask2 task;

        public CallingCardTaskBuilder(FulongContext context, String cardKey, String cardType) {
            task = new CallingCardTask2(context, cardKey, cardType);
        }

        public CallingCardTaskBuilder withAlias(String arg) {
            task.alias = arg;
            return this;
        }

        public CallingCardTaskBuilder withNote(String arg) {
            task.note = arg;
            return this;
        }

        public CallingCardTask2 build() {
            return task;
        }

        public CallingCardTaskBuilder withTitle(String arg) {
            task.title = arg;
            return this;
        }

        public CallingCardTaskBuilder withPriority(int arg) {
            task.priority = arg;
            return this;
        }
    }
}
