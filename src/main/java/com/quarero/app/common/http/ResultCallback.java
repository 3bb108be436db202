/*
 * Carries the options for each DeviceHttpEngine.request call: which BaseResponse subclass to
 * create, and whether to block. It also holds the onSuccess and onError hooks, which do nothing
 * unless overridden. Unless the class is passed in explicitly, it is read from the generic
 * argument of the anonymous subclass, so callers write new ResultCallback<X>(){...}.
 */
package com.quarero.app.common.http;

import com.quarero.app.common.http.model.BaseResponse;
import com.quarero.app.common.http.model.CommandResponse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class ResultCallback<T extends BaseResponse>
{
	public Class<T> responseClass;
	public boolean synchronous;
	
	// Reads the response type from the generic argument of the anonymous subclass
	private void resolveResponseClass()
	{
		// This works only when the direct superclass has a concrete class argument: new
		// ResultCallback<CameraIdResponse>(){} yields CameraIdResponse. A type-variable argument
		// fails the cast and leaves null, and a raw subclass leaves responseClass unset.
		Type stype = getClass().getGenericSuperclass();
		if (stype instanceof ParameterizedType)
		{
			ParameterizedType type = (ParameterizedType) stype;
			Type[] types = type.getActualTypeArguments();
			Type clz = types[0];
			try
			{
				responseClass = (Class<T>) clz;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				responseClass = null;
			}
		}
	}

	public ResultCallback()
	{
		resolveResponseClass();
		this.synchronous = false;
	}

	public static ResultCallback ofDefault()
	{
		return new ResultCallback<BaseResponse>(true)
		{
		};
	}

	/**
	 * Inside this generic method T is only a type variable that reflection cannot resolve, so the
	 * class is passed in and the resolving constructor is bypassed.
	 */
	public static <T extends BaseResponse> ResultCallback<T> ofType(Class<T> clazz)
	{
		return new ResultCallback<T>(clazz,true)
		{
		};
	}
	
	public static ResultCallback ofCommand()
    {
        return new ResultCallback<CommandResponse>(true)
        {
        };
    }
	
	public ResultCallback(boolean synchronous)
	{
		this.synchronous = synchronous;
		resolveResponseClass();
	}

	public ResultCallback(Class<T> clazz, boolean synchronous)
	{
		this.responseClass = clazz;
		this.synchronous = synchronous;
	}

	public void onSuccess(T t)
	{
	}
	
	public void onError(int code, String message)
	{
	}
}
