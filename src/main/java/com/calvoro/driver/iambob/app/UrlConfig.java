/*
 * Builds the server endpoint addresses as static strings: host and basePath form URL, and each
 * endpoint appends one script name to URL when the class is initialized. It also holds two tag
 * strings, the store listing address, and socket timeout and retry settings. None of the endpoint
 * fields is final, so any of them can be reassigned at run time, but doing so does not rebuild the
 * others.
 */
package com.calvoro.driver.iambob.app;

public class UrlConfig {
    public static final String TAG_SUCCESS = "success";
    public static final String TAG_RESPONSE_CODE = "responseCode";
    static String host = "appserver.example";
    static String basePath = "backend";
    public static String URL = "https://" + host + "/" + basePath + "/rider/";


    /**
     * These initializers run in textual order after URL, so each picks up the URL value fixed
     * above. Assigning a new URL later leaves every endpoint string already built unchanged.
     */
    public static String URL_RIDER_REG = URL + "driver_registration.php";
    public static String URL_CHECK_APPROVE_STATUS = URL + "check_approve_status.php";
    public static String URL_CHECK_APPROVAL_CODES = URL + "check_approval_codes.php";
    public static String URL_LOGIN = URL + "driver_login.php";
    public static String URL_UPDATE_DRIVER_STATUS = URL + "update_driver_status.php";
    public static String URL_CHECK_NEW_REQUEST = URL + "check_new_request.php";
    public static String URL_UPDATE_REQUEST_INFO = URL + "update_request_info_new_z.php";
    public static String URL_DRIVER_FEEDBACK_CUSTOMER = URL + "driver_feedback_customer.php";
    public static String URL_CANCEL_RIDER_REQUEST = URL + "cancel_request_rider.php";
    public static String URL_GET_RATE_CARD = URL + "get_rate_card.php";

    public static String URL_OTP_VALIDATE = URL + "driver_login_validate.php";

    public static String URL_GET_MY_RIDES = URL + "get_my_rides.php";

    public static String URL_CHECK_REQ_STATUS = URL + "check_if_cancelled.php";

    public static String URL_RIDE_STARTED = URL + "start_ride_new.php";
    public static String URL_RIDE_STARTED_X = URL + "start_ride_x.php";

    public static String URL_GET_PROFILE_INFO = URL + "get_rider_info.php";

    public static String url_UPDATE_RIDER_INFO = URL + "edit_rider_info.php";

    public static String URL_DRIVER_LOCATION_UPDATE = URL + "driver_location_update.php";

    public static String URL_SMS_RECEIVE = URL + "sms_receive.php";

    public static String URL_UPDATE_GCM_TOKEN = URL + "update_driver_gcmtoken.php";

    public static String URL_REFER_DRIVER = URL + "refer_driver.php";

    public static String URL_GET_VERSION = URL + "get_cur_version.php";
    public static String URL_GET_NEW_OTP = URL + "get_new_otp.php";

    /**
     * Built directly from host and basePath under the customer path, not from URL, so it does not
     * follow changes to URL.
     */
    public static String URL_GET_FARE = "https://" + host + "/" + basePath + "/customer/get_rate_cards.php";

    /**
     * Final, unlike the endpoint fields, so it cannot be reassigned.
     */
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.calvoro.driver.iambob";


    /**
     * 20 * 1000 evaluates to 20000. Like RETRY, it is a non-final static, so other code may change
     * it for every later reader.
     */
    public static int SOCKET_TIME_OUT = 20 * 1000;
    public static int RETRY = 3;

}
