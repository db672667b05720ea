/*
 * Immutable result wrapper that pairs a Status with optional data and an optional message. It is
 * created only through the static factories.
 */
package com.galsario.streamer.service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Resource<T> {
    @NonNull
    public final Status status;
    @Nullable
    public final T data;
    @Nullable
    public final String message;

    private Resource(@NonNull Status status, @Nullable T data, @Nullable String message) {
        this.status = status;
        this.data = data;
        this.message = message;
    }

    /**
     * Unlike init, error keeps whatever data is passed alongside the message.
     */
    public static <T> Resource<T> error(String msg, @Nullable T data) {
        return new Resource<>(Status.ERROR, data, msg);
    }

    public static <T> Resource<T> init() {
        return new Resource<>(Status.INIT, null, null);
    }

    public static <T> Resource<T> loading(@Nullable T data) {
        return new Resource<T>(Status.LOADING, data, null);
    }

    public static <T> Resource<T> processing(@Nullable T data) {
        return new Resource<T>(Status.PROCESSING, data, null);
    }

    /**
     * Data is not marked non-null here, so a success can carry null; the two-argument form
     * requires data.
     */
    public static <T> Resource<T> success(T data) {
        return new Resource<T>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> success(String msg, @NonNull T data) {
        return new Resource<>(Status.SUCCESS, data, msg);
    }

    /**
     * isError and isSuccess look only at status, so INIT, LOADING and PROCESSING make both false.
     */
    public boolean isError() {
        return Status.ERROR == status;
    }

    public boolean isSuccess() {
        return Status.SUCCESS == status;
    }

    @Override
    public String toString() {
        return "Resource{" +
                "status=" + status +
                ", data=" + data +
                ", message='" + message + '\'' +
                '}';
    }

    public enum Status {
        INIT,
        SUCCESS,
        ERROR,
        LOADING,
        PROCESSING,
    }

}
