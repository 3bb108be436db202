/*
 * Carries the response type and the sync or async choice for HttpEngine, plus onSuccess and
 * onError hooks that do nothing by default. The constructors without a class read T from the
 * generic superclass. They therefore only work from a subclass that fixes T, such as an anonymous
 * one. Otherwise responseClass stays null and HttpEngine falls back to BaseResponse.
 */
package com.quarero.app.common.http2;

import com.quarero.app.common.command.response.BaseResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ResultCallback<T extends BaseResponse> {
	
    public Class<T> responseClass;
    public boolean sync;

    // Takes the response class from the generic argument of the anonymous subclass.
    private void resolveType() {
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            try {
            	// If the argument is itself a parameterized type, the cast throws
            	// ClassCastException and responseClass is left null.
            	responseClass = (Class<T>) actualTypeArguments[0];
            } catch (Exception e) {
    			e.printStackTrace();
    			responseClass = null;
    		}
        }
    }

    public ResultCallback(Class<T> responseClass, boolean sync) {
    	this.responseClass = responseClass;
    	this.sync = sync;

    }
    
    public ResultCallback() {
    	resolveType();
    	sync = false;
    }
    
    public ResultCallback(boolean sync) {
    	this.sync = sync;
    	resolveType();
    }
    
    public static ResultCallback newAsync()
    {
    	// The empty braces make an anonymous subclass, which lets resolveType find BaseResponse as
    	// T.
    	return new ResultCallback<BaseResponse>(false){
    		};
    }
    
    public static ResultCallback newSync()
    {
    	return new ResultCallback<BaseResponse>(true){
	    	};
    }
    
    public static <C extends BaseResponse> ResultCallback<C> forClass(Class<C> clazz)
    {
    	// Callbacks made here are always sync, so HttpEngine blocks and returns the filled object.
    	return new ResultCallback<C>(clazz, true) {
    		
		};
    }
    
    public void onSuccess(T response)
    {
    	
    }
    
    public void onError(int status, String message)
    {
    	
    }

}
