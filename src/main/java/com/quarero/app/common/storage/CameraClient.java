/*
 * Keeps the connected camera's code, chip, solution and manufacturer in static fields and in the
 * "DRApplication" shared preferences. saveDeviceInfo sets all the fields, remembers the
 * Application and commits the four values. getCode and getIcChip fill their field from preferences
 * on first use, but only once an Application is known. The read methods bypass the cache and read
 * preferences through the given Context on every call.
 */
package com.quarero.app.common.storage;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class CameraClient {


    /**
     * Assigned only by saveDeviceInfo. Until then, getCode and getIcChip cannot reach preferences
     * and return the cached value or "".
     */
    public static Application application;

    private static String icChip;
    private static String solution = "";
    private static String manufacturer = "";

    private static String code;


    /**
     * A missing "code" entry leaves the field null, so each later call retries the preference
     * read. Callers always get "" rather than null.
     */
    public static synchronized String getCode() {
        if(code == null && application != null){
            SharedPreferences sharedPreferences = application.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
            code = sharedPreferences.getString("code", null);
        }
        return code == null ? "" : code;
    }

    public static synchronized void saveDeviceInfo(Application application,String code, String icChip,String solution,String manufacturer){
        CameraClient.application = application;
        CameraClient.code = code;
        CameraClient.icChip = icChip;
        CameraClient.solution = solution;
        CameraClient.manufacturer = manufacturer;

        // commit() writes synchronously, so the read methods see the new values as soon as this
        // returns.
        SharedPreferences sharedPreferences = application.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("code", CameraClient.code)
                .putString("icChip", CameraClient.icChip)
                .putString("solution", CameraClient.solution)
                .putString("manufacturer", CameraClient.manufacturer)
                .commit();
    }

    public static synchronized String getIcChip() {
        // The default here is "", so after one read the field is non-null and preferences are not
        // consulted again, even if nothing was stored.
        if(icChip == null && application != null){
            SharedPreferences sharedPreferences = application.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
            icChip = sharedPreferences.getString("icChip", "");
        }
        return icChip == null ? "" : icChip;
    }

    /**
     * Unlike getCode, this returns null when no code has ever been saved. SignInManager.start
     * checks for that case.
     */
    public static String readCode(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
        return sharedPreferences.getString("code", null);
    }

    public static String readIcChip(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
        return sharedPreferences.getString("icChip", "");
    }

    public static String readManufacturer(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
        return sharedPreferences.getString("manufacturer", "");
    }

    public static String readSolution(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("DRApplication", Context.MODE_PRIVATE);
        return sharedPreferences.getString("solution", "");
    }
}
