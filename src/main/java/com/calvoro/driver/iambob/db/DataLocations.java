/*
 * Lazily created singleton holding four public raw Vectors of latitude, longitude, datetime and
 * rowid values, which clearData empties together.
 */
package com.calvoro.driver.iambob.db;

import java.util.Vector;

public class DataLocations {

    public static DataLocations dataLocations;
    /**
     * Raw Vectors accept any object type. Nothing here keeps the four lists the same length.
     */
    public Vector latitude = new Vector();
    public Vector longitude = new Vector();
    public Vector datetime = new Vector();
    public Vector rowid = new Vector();



    /**
     * Creates the instance on the first call. The null check and the assignment are not
     * synchronized together.
     */
    public static DataLocations getInstance() {
        if (dataLocations == null)
            dataLocations = new DataLocations();
        return dataLocations;
    }

    public void clearData(){
        latitude.clear();
        longitude.clear();
        datetime.clear();
        rowid.clear();
    }


}
