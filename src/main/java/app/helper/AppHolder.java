/*
 * Keeps one process-wide Application reference so helpers without a Context can reach one. It is
 * set either by setApplication or, lazily on first read, by calling
 * ActivityThread.currentApplication through reflection; reads and writes share the class lock.
 */
package app.helper;

import android.annotation.SuppressLint;
import android.app.Application;

import java.lang.reflect.Method;

public class AppHolder {

  @SuppressLint("StaticFieldLeak") private static Application application;

  public static synchronized Application getApplication() {
    if (application == null) {
      application = findCurrentApplication();
    }

    // Reflection failures come back as null, so this turns a missing application into an unchecked
    // error rather than returning null.
    if (application == null) {
      throw new RuntimeException("Boom! Can't Get Application!");
    }
    return application;
  }

  @SuppressLint("PrivateApi")
  private static Application findCurrentApplication() {
    try {
      Class atClass = Class.forName("android.app.ActivityThread");
      Method currentApplicationMethod = atClass.getMethod("currentApplication");
      return (Application) currentApplicationMethod.invoke(null, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static synchronized void setApplication(Application application) {
    AppHolder.application = application;
  }

}
