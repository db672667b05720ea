/*
 * Sends one tag update made of an integer, a text and an optional Integer, and keeps no result.
 * The constructor is private and create is the only caller, so optionalValue is always null. On
 * sequence 0 the request goes out as sequence 1, a 20200 reply on sequence 1 stores nothing, and
 * every call returns super.onResult.
 */
package com.galsario.fulong.task.src;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.BaseApi;
import com.galsario.fulong.api.src.UpdateTagRequest;
import com.galsario.fulong.response.ApiResponse;
import com.galsario.fulong.task.FulongTask;

public class NullableIdTask extends FulongTask {
    private final int firstValue;

    private final String text;

    /**
     * Always null, because create passes null and no other code constructs the class.
     */
    private final Integer optionalValue;

    private NullableIdTask(FulongContext context, int firstValue, String text, Integer optionalValue) {
        super(context);
        this.firstValue = firstValue;
        this.text = text;
        this.optionalValue = optionalValue;
    }

    /**
     * The only way to obtain an instance, and it fixes optionalValue to null.
     */
    public static NullableIdTask create(FulongContext context, int firstValue, String text) {
        return new NullableIdTask(context, firstValue, text, null);
    }

    @Override
    protected boolean onResult(int sequence, BaseApi src, int code, ApiResponse response) {
        switch (sequence) {
            case 0: {
                // firstValue is passed as an int, and optionalValue is passed as null.
                UpdateTagRequest request = new UpdateTagRequest(getConfig(), firstValue, text, optionalValue);
                submitRequest(1, request);
            }
            break;

            case 1: {
                switch (code) {
                    case 2: {
                        switch (response.getCode()) {
                            case 20200:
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
}
