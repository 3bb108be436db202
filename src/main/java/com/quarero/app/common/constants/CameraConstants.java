/*
 * Holds the string work-mode values sent by CameraApi.setWorkMode and integer codes for camera
 * positions and file kinds.
 */
package com.quarero.app.common.constants;

/**
 * Constants for camera-related operations
 */
public class CameraConstants {

    // Camera operation modes
    public static final String MODE_PHOTO = "0";
    public static final String MODE_MOVIE = "1";
    public static final String MODE_PLAYBACK = "2";

    // Camera types
    public static final int CAMERA_TYPE_FRONT = 0;
    public static final int CAMERA_TYPE_REAR = 1;

    // File types
    public static final int FILE_TYPE_GENERAL = 0;
    /**
     * File type codes run from 0 to 3 with no gaps.
     */
    public static final int FILE_TYPE_EVENT = 1;
    public static final int FILE_TYPE_PARK = 2;
    public static final int FILE_TYPE_PICTURE = 3;
}
