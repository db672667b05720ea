/*
 * Builds and sends one calling-card request from values collected on a task, then keeps the data
 * that comes back. A CallingCardTaskBuilder creates the task with owner and card id fixed, fills
 * in the optional card type, name and code through the static setters, and returns that same
 * instance from build(). When onResult runs with step 0, the stored fields are copied into a
 * CallingCardRequest, which is submitted as step 1. At step 1 the data is cast and kept for
 * getCallingCard.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.CallingCardRequest;
import com.galsario.fulong.json.FulongCallingCardJson;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class CallingCardTask extends FulongTask {
    private final String ownerId;
    private final String ownerName;
    private String cardId;
    private String cardName;
    private int cardType;
    private String cardCode;
    private FulongCallingCardJson callingCard;

    private CallingCardTask(FulongContext context, String ownerId, String ownerName) {
        super(context);
        this.ownerId = ownerId;
        this.ownerName = ownerName;
    }

    /**
     * Stays null until a step-1 result arrives with requestCode 2 and response code 20200; any
     * other outcome leaves it unchanged.
     */
    public FulongCallingCardJson getCallingCard() {
        return callingCard;
    }

    @Override
    protected boolean onResult(int step, BaseApi api, int requestCode, ApiResponse response) {
        switch(step) {
            case 0:
                // Fields are read only at this point, so builder calls must finish before step 0
                // runs. If their builder methods were never called, cardType is 0 and cardName and
                // cardCode are null.
                CallingCardRequest request = new CallingCardRequest.CallingCardRequestBuilder(getConfig(), ownerId, ownerName)
                        .setCardId(cardId)
                        .setCardName(cardName)
                        .setCardType(cardType)
                        .setCardCode(cardCode)
                        .build();
                submitRequest(1, request);
                break;
            case 1:
                if (requestCode == 2) {
                    if (response.getCode() == 20200) {
                        callingCard = (FulongCallingCardJson) response.getData();
                    }
                }
                break;
        }
        // Every step, including the two handled above, is also handed to FulongTask's onResult,
        // and its return value is passed back unchanged.
        return super.onResult(step, api, requestCode, response);
    }

    static void setCardName(CallingCardTask task, String cardName) {
        task.cardName = cardName;
    }

    static void setCardCode(CallingCardTask task, String cardCode) {
        task.cardCode = cardCode;
    }

    static void setCardId(CallingCardTask task, String cardId) {
        task.cardId = cardId;
    }

    static void setCardType(CallingCardTask task, int cardType) {
        task.cardType = cardType;
    }

    public static class CallingCardTaskBuilder {
        private CallingCardTask task;
        /**
         * cardId is the only card field the builder requires; the other three are optional.
         */
        public CallingCardTaskBuilder(FulongContext context, String ownerId, String ownerName, String cardId) {
            task = new CallingCardTask(context, ownerId, ownerName);
            setCardId(task, cardId);
        }

        public CallingCardTaskBuilder cardType(int cardType) {
            setCardType(task, cardType);
            return this;
        }

        public CallingCardTaskBuilder cardName(String name) {
            setCardName(task, name);
            return this;
        }

        public CallingCardTaskBuilder cardCode(String code) {
            setCardCode(task, code);
            return this;
        }
        /**
         * Returns the same task object the builder has been changing, so later builder calls still
         * alter the returned task.
         */
        public CallingCardTask build() {
            return task;
        }
    }
}
