/*
 * Carries the response handlers and settings for one device HTTP request: the response class that
 * T stands for, and a synchronous flag. Unless a class is passed in, it is read by reflection from
 * the subclass's generic superclass, so callers use anonymous subclasses, as the factories do.
 * onSuccess and onError do nothing unless overridden.
 */
package com.quarero.app.common.api;

import com.quarero.app.common.device.response.HisnetResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Callback for device HTTP API responses
 */
public abstract class ApiCallback<T extends HisnetResponse> {
    public boolean synchronous;
    public Class<T> entityClass;

    public ApiCallback() {
        resolveEntityClass();
        this.synchronous = false;
    }

    @SuppressWarnings("unchecked")
    public static ApiCallback createDefault() {
        return new ApiCallback<HisnetResponse>(false) {
        };
    }

    /**
     * For new ApiCallback<Foo>(){} the superclass is ApiCallback<Foo>, so Foo is taken. If the
     * argument is a type variable, as it would be inside createFor, the cast throws and
     * entityClass is set to null. createFor avoids this by using the constructor that takes the
     * class.
     */
    private void resolveEntityClass() {
        Type type = this.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
            try {
                entityClass = (Class) argument;
            } catch (Exception e) {
                e.printStackTrace();
                entityClass = null;
            }
        }
    }

    public static ApiCallback createSync() {
        return new ApiCallback<HisnetResponse>(true) {
        };

    }

    public static <T extends HisnetResponse> ApiCallback<T> createFor(Class<T> clazz) {
        return new ApiCallback<T>(clazz, true) {
        };
    }

    public ApiCallback(boolean synchronous) {
        this.synchronous = synchronous;
        resolveEntityClass();
    }

    /**
     * Skips reflection and keeps clazz as given.
     */
    public ApiCallback(Class<T> clazz, boolean synchronous) {
        this.entityClass = clazz;
        this.synchronous = synchronous;
    }

    /**
     * Called when the request succeeds
     *
     * @param response The response data
     */
    public void onSuccess(T response) {
    }

    /**
     * Called when the request fails
     *
     * @param errorCode The error code
     * @param message   The error message
     */
    public void onError(int errorCode, String message) {
    }
}
