package analytics.event;

/**
 * Usage event identifiers. name() and valueOf() use the exact constant text, case included, so the
 * mixed-case T_P_serving_page only matches that exact spelling. ordinal() follows declaration
 * order, so inserting, removing or reordering constants changes the ordinals of every later entry.
 * New constants are safest added at the end, before T_P_DEFAULT or after it, if anything stores or
 * sends ordinals. Renaming a constant changes its name() and breaks any stored or transmitted name
 * that refers to it. Each constant carries only its own short doc comment; the enum adds no fields
 * or behaviour.
 */
public enum UsageEvent {
    /**
     * launch
     */
    APP_LAUNCH,

    /**
     * wifi tachograph
     */
    WIFI_TACHOGRAPH,

    /**
     * wifi tachograph link
     */
    WIFI_TACHOGRAPH_LINK,

    /**
     * wifi tachograph preview
     */
    WIFI_TACHOGRAPH_PREVIEW,

    /**
     * wifi tachograph image
     */
    WIFI_TACHOGRAPH_IMG,

    /**
     * wifi tachograph set
     */
    WIFI_TACHOGRAPH_SET,

    /**
     * wifi tachograph browser video
     */
    WIFI_TACHOGRAPH_VIDEO_LIST,

    /**
     * wifi tachograph browser image
     */
    WIFI_TACHOGRAPH_IMG_LIST,

    /**
     * wifi tachograph browser video to download
     */
    WIFI_TACHOGRAPH_VIDEO_DOWNLOAD,

    /**
     * wifi tachograph browser image to download
     */
    WIFI_TACHOGRAPH_IMG_DOWNLOAD,

    /**
     * wifi local image
     */
    WIFI_LOCAL_IMG,

    /**
     * wifi local image to release
     */
    WIFI_LOCAL_IMG_RELEASED,

    /**
     * wifi local image to share
     */
    WIFI_LOCAL_IMG_SHARE,

    /**
     * lunch plugin
     */
    LUNCH_PLUGIN,

    /**
     *remote location
     */
    REMOTE_LOCATION,
    /**
     *remote location search
     */
    REMOTE_LOCATION_SEARCH,

    /**
     * remote monitoring
     */
    REMOTE_MONITORING,

    /**
     *  remote monitoring video
     */
    REMOTE_MONITORING_VIDEO,

    /**
     * remote monitoring img
     */
    REMOTE_MONITORING_IMG,

    /**
     * qq live
     */
    QQ_LIVE,

    /**
     * vehicle warning
     */
    VEHICLE_WARNING,

    /**
     *  remote menu
     */
    REMOTE_MENU,

    /**
     * binding device
     */
    BINDING_DEVICE,

    /**
     * banner ad
     */
    BANNER_AD,

    /**
     * community
     */
    VIDEO_COMMUNITY,

    /**
     * community the latest
     */
    VIDEO_COMMUNITY_NEW,

    /**
     * community wonderful
     */
    VIDEO_COMMUNITY_WONDERFUL,

    /**
     * community release
     */
    VIDEO_COMMUNITY_RELEASED,

    /**
     * community release success
     */
    VIDEO_COMMUNITY_RELEASED_SUCCESS,

    /**
     * mine
     */
    APP_MINE,

    /**
     * penalty record
     */
    PENALTY_RECORD,

    /**
     * maintain
     */
    THIRD_VEHICLE_MAINTAIN,

    /**
     * insurance
     */
    INSURANCE,

    /**
     *  road side service
     */
    ROAD_SIDE_SERVICE,

    /**
     * manage plugin
     */
    MANAGE_PLUGIN,

    /**
     * install plugin
     */
    INSTALL_PLUGIN,

    /**
     * unstall plugin
     */
    UNSTALL_PLUGIN,

    /**
     * clear cache
     */
    CLEAR_CACHE,

    /**
     * help
     */
    HELP,

    /**
     * user register
     */
    USER_REGISTER,

    /**
     *  mirror plugin launch
     */
    MIRROR_PLUGIN_LAUNCH,

    /**
     * select qq music local  value
     */
    SELECT_QQMUSIC_LOCAL,

    /**
     * select qq music chart music value
     */
    SELECT_QQMUSIC_CHART,

    /**
     * select qq music radio value
     */
    SELECT_QQMUSIC_RADIO,

    /**
     * play qq music local value
     */
    PLAY_QQMUSIC_LOCAL,

    /**
     * play qq music chart music value
     */
    PLAY_QQMUSIC_CHART,

    /**
     * play qq music radio value
     */
    PLAY_QQMUSIC_RADIO,

    /**
     * play video
     */
    PLAY_VEDIO,

    /**
     * use navi
     */
    USE_NAVI,

    /**
     * use contact dial
     */
    USE_CONTACT_DIAL,

    /**
     * use record dial
     */
    USE_RECORD_DIAL,

    /**
     * use quick dial
     */
    USE_QUICKDIAL,

    /**
     * add app
     */
    ADD_APP,

    /**
     * use android usb
     */
    USE_ANDROID_USB,

    /**
     * use android wifi
     */
    USE_ANDROID_WIFI,

    /**
     * use ios wifi
     */
    USE_IOS_WIFI,

    /**
     * vt launch app
     */
    VT_LAUNCH_APP,

    /**
     * show message
     */
    SHOW_MESSAGE,

    /**
     * show message detail
     */
    SHOW_MESSAGE_DETAIL,

    /**
     * acc on
     */
    ACC_ON,

    /**
     * home page
     */
    T_P_HOME,

    /**
     * tachograph
     */
    T_E_TACHOGRAPH,

    /**
     *car machine
     */
    T_E_CAR_MACHINE,

    /**
     * grab oil
     */
    T_E_GRAB_OIL,

    /**
     * grab oil one
     */
    T_E_GRAB_OIL_ONE,

    /**
     *oily
     */
    T_E_OILY,

    /**
     * car machine screening
     */
    T_P_CAR_MACHINE_SCREENING,

    /**
     * qq Music play button
     */
    E_QQMUSIC_PLAY_BUTTON,

    /**
     * qq music play previous button
     */
    E_QQMUSIC_PLAY_PREVIOUS,

    /**
     *
     * qq music play next button
     */
    E_QQMUSIC_PLAY_NEXT,

    /**
     * qq Music button
     */
    E_QQMUSIC_BUTTON,

    /**
     * gaode map button
     */
    E_GAODE_MAP_BUTTON,

    /**
     * video button
     */
    E_VIDEO_BUTTON,

    /**
     * Phone button
     */
    E_PHONE_BUTTON,

    /**
     * insert phone number
     */
    E_INSERT_PHONE_NUMBER,

    /**
     * Phone page
     */
    P_PHONE_PAGE,

    /**
     * recent call button
     */
    E_RECENT_CALL_BUTTON,

    /**
     * contact button
     */
    E_CONTACT_BUTTON,

    /**
     * dial setting button
     */
    E_DIAL_SETTING_BUTTON,

    /**
     * update phonenumber
     */
    E_UPDATE_PHONE_NUMBER,

    /**
     * delete phonenumber
     */
    E_DELETE_PHONE_NUMBER,

    /**
     *serving page
     */
    T_P_serving_page,

    /**
     *car extension
     */
    T_E_CAR_EXTENSION,

    /**
     * grab oil two
     */
    T_E_GRAB_OIL_TWO,

    /**
     * wifi tachograph page
     */
    T_P_WIFI_TACHOGRAPH_PAGE,

    /**
     * device manage
     */
    T_E_DEVICE_MANAGE,

    /**
     * wifi local album page
     */
    T_P_WIFI_LOACAL_ALBUM_PAGE,

    /**
     * wifi local play video
     */
    T_E_WIFI_LOCAL_PLAY_VIDEO,

    /**
     * wifi local look photo
     */
    T_E_WIFI_LOCAL_LOOK_PHOTO,

    /**
     * wifi tachograph preview page
     */
    T_P_WIFI_TACHOGRAPH_PREVIEW_PAGE,

    /**
     * wifi tachograph start recording
     */
    T_E_WIFI_TACHOGRAPH_START_RECORDING,

    /**
     * wifi tachograph stop recording
     */
    T_E_WIFI_TACHOGRAPH_STOP_RECORDING,

    /**
     * wifi tachograph album page
     */
    T_P_WIFI_TACHOGRAPH_ALBUM_PAGE,

    /**
     * wifi tachograph play video
     */
    T_E_WIFI_TACHOGRAPH_PLAY_VIDEO,

    /**
     * wifi tachograph look photo
     */
    T_E_WIFI_TACHOGRAPH_LOOK_PHOTO,

    /**
     * wifi tachograph select
     */
    T_E_WIFI_TACHOGRAPH_SELECT,

    /**
     * wifi tachograph general
     */
    T_E_WIFI_TACHOGRAPH_GENERAL,

    /**
     * wifi tachograph urgent
     */
    T_E_WIFI_TACHOGRAPH_URGENT,

    /**
     * wifi tachograph park
     */
    T_E_WIFI_TACHOGRAPH_PARK,

    /**
     * wifi tachograph photo
     */
    T_E_WIFI_TACHOGRAPH_PHOTO,

    /**
     * wifi tachograph select cancel
     */
    T_E_WIFI_TACHOGRAPH_SELECT_CANCEL,

    /**
     * wifi tachograph select all
     */
    T_E_WIFI_TACHOGRAPH_SELECT_ALL,

    /**
     * wifi tachograph delete
     */
    T_E_WIFI_TACHOGRAPH_DELETE,

    /**
     * wifi tachograph download cancel
     */
    T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL,

    /**
     * video community page
     */
    T_P_VIDEO_COMMUNITY_PAGE,

    /**
     * app mine page
     */
    T_P_APP_MY_PAGE,

    /**
     * setting button
     */
    T_E_SETTING_BUTTON,

    /**
     * sign in
     */
    T_E_SIGN_IN,

    /**
     * message button
     */
    T_E_MESSAGE_BUTTON,

    /**
     * open floating box
     */
    T_E_OPEN_FLOATING_BOX,

    /**
     * close floating box
     */
    T_E_CLOSE_FLOATING_BOX,

    /**
     * recharge button
     */
    RECHARGE_BUTTON,

    /**
     * default page
     */
    T_P_DEFAULT,


}
