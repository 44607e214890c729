/*
 * Names one private preferences file and the key strings under which driver, request, ride,
 * billing and status values are stored. It keeps one static SharedPreferences handle for that
 * file. Constructing an instance opens the file and assigns the static handle, so at least one
 * instance must be created before initFields or any other use of sharedPreferences. Each later
 * construction reassigns the same static handle.
 */
package com.calvoro.driver.iambob.db;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPrefDb {


    /**
     * The preferences file name. Opening it with MODE_PRIVATE limits access to this app.
     */
    public static final String MyPREFERENCES = "DriverAppSharedPrefs";

    /**
     * The string values are the keys actually written to storage. Changing one, even to correct a
     * spelling such as "customer_nmae", loses access to values already saved under the old key.
     * Two constants with the same string would share one stored value.
     */
    public static final String DRIVER_REG_STATUS = "driver_reg_status";
    public static final String LOGIN_STATUS = "driver_login_status";

    public static final String APPROVAL_STATUS = "driver_approval_status";


    public static final String DRIVER_ID = "driver_id";

    public static final String DRIVER_PHONE_NUMBER = "driver_phone_number";
    public static final String NET_WORK_STATUS = "net_work_status";

    public static final String REGISTRATION_COMPLETE = "registration_complete";

    public static final String SENT_TOKEN_TO_SERVER = "token_sent";

    public static final String LAT1 = "lat1";
    public static final String LON1 = "lon1";
    public static final String TOGGAL_DRIVER = "toggal_driver";
    public static final String CUSTOMER_LON = "customer_lon";

    public static final String CUSTOMER_LAT = "customer_lat";
    public static final String ADDRESS = "address";

    public static final String DESTINATION_LON = "destination_lon";

    public static final String DESTINATION_LAT = "destination_lat";
    public static final String DESTINATION_ADDRESS = "destination_address";

    public static final String DROP_ADDRESS = "drop_address";
    public static final String CUSTOMER_NAME = "customer_nmae";

    public static final String NEW_REQUEST_MAP = "new_request_map";

    public static final String ON_RIDE_MAP = "on_ride_map";
    public static final String CUSTOMER_PHONE = "customer_phone";
    /**
     * The stored key is "customer_id", which is separate from the "customer_id_checknewRequest"
     * key below. The two hold independent values.
     */
    public static final String CUSTOMER_REQ_ID = "customer_id";
    public static final String CUSTOMER_BOB_COINS = "customer_bob_coin";


    public static final String CUSTOMER_REQ_ID_CHECK_NEW_REQUEST = "customer_id_checknewRequest";

    public static final String REM_BOB_COINS = "rem_bob_coin";

    public static final String TOTAL_PRICE = "total_price";
    public static final String NEW_REQ_ARRIVED = "new_req_arrived";

    public static final String PICKUP_NOTES = "pickup_notes";
    public static final String DROP_NOTES = "drop_notes";

    public static final String SERVICE_TYPE = "servicetype";


    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";

    public static final String TOTAL_TIME_TRAVELL = "total_time_travell";

    public static final String Billing_lat = "billinglat";
    public static final String Billing_long = "bilinglon";
    public static final String Billing_min_distance = "bilingmin_distance";

    public static final String Billing_min_km_distance = "bilingmin_km_distance";
    public static final String DISTANCE = "distance";

    public static final String RATE_CARD_UPDATE_DATE = "rate_card_update_date";
    public static final String PRICE = "price";
    public static final String NOTES = "notes";

    public static final String PICKUP_DISTANCE = "pickupdistance";
    public static final String DISTANCE_SHOW = "distance_show";

    public static final String FEEDBACK_STATUS = "feed_back";
    public static final String BACKGROUND_REQUEST_CHECK_STATUS = "background_request_check";

    /**
     * Static, public and non-final, so every instance and caller shares one handle. It is null
     * until the constructor has run once.
     */
    public static SharedPreferences sharedPreferences;

    public AppSharedPrefDb(Context pContext) {
        // pContext must be non-null. Android returns the same SharedPreferences object for the
        // same file name within a process, so repeated construction points at the same data.
        sharedPreferences = pContext.getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Throws NullPointerException if no AppSharedPrefDb has been constructed yet, because
     * sharedPreferences is still null.
     */
    public static void initFields() {

        SharedPreferences.Editor editor = sharedPreferences.edit();


        // commit writes synchronously and returns a success flag that is ignored here. With no
        // puts in the editor, the stored data is unchanged.
        editor.commit();
    }


}
