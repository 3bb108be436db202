/*
 * Carries the reply class and the sync or async choice for a DeviceHttpEngine request, and
 * receives onSuccess or onError on the async path. The reply class is either passed in explicitly
 * or read by reflection from the type argument of an anonymous subclass. That is why the factories
 * create subclasses with {}.
 */
package com.quarero.app.common.device.net;

import com.quarero.app.common.devices.qz.device.beans.DeviceResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class DeviceCallback<T extends DeviceResponse> {


	public Class<T> responseClass;
	public boolean synchronous;

    /**
     * The anonymous subclass makes responseClass resolve to DeviceResponse.
     */
    public static DeviceCallback sync(){
        return new DeviceCallback<DeviceResponse>(true){};
    }

    public static DeviceCallback async(){
        return new DeviceCallback<DeviceResponse>(false){};
    }

    /**
     * Always synchronous. The class is taken as given, with no reflection.
     */
    public static <T extends DeviceResponse> DeviceCallback<T> forClass(Class<T> clazz) {
        return new DeviceCallback<T>(clazz, true){};
    }

    public DeviceCallback(boolean sync) {
        resolveResponseClass();
        this.synchronous = sync;
    }

    /**
     * Asynchronous. The type is found only when this is a subclass whose direct superclass is
     * parameterized, such as new DeviceCallback<X>(){}. Otherwise responseClass stays null.
     */
    public DeviceCallback() {
        resolveResponseClass();
        this.synchronous = false;
    }

    public DeviceCallback(Class<T> clazz, boolean synchronous){
        this.responseClass = clazz;
        this.synchronous = synchronous;
    }

    // Reads the response type from the generic argument of the anonymous subclass
    private void resolveResponseClass() {
        // Looks only one level up. A deeper hierarchy whose direct parent is not parameterized
        // leaves responseClass null.
        Type genericSuperclass = getClass().getGenericSuperclass();
        if (genericSuperclass instanceof ParameterizedType){
            ParameterizedType parameterizedType = (ParameterizedType) genericSuperclass;
            Type t = parameterizedType.getActualTypeArguments()[0];
            try{
                // A type argument that is not a Class, such as a type variable, makes this cast
                // throw, and responseClass then ends up null.
                responseClass = (Class<T>) t;
            }catch (Exception e){
                e.printStackTrace();
                responseClass = null;
            }
        }
    }

    /**
     * Default no-ops. DeviceHttpEngine calls these only on the asynchronous path, from OkHttp's
     * callback thread.
     */
    public void onSuccess(T response){

    }

    public void onError(int code, String message){

    }
}
