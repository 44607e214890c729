/*
 * Separate lazily created singleton with the same four raw Vectors as DataLocations. Its entries
 * are independent of that class's, and its clearData empties only these four lists.
 */
package com.calvoro.driver.iambob.db;

import java.util.Vector;

public class DataLocationsAccepted {

    public static DataLocationsAccepted dataLocationsAccepted;
    public Vector latitude = new Vector();
    public Vector longitude = new Vector();
    public Vector datetime = new Vector();
    public Vector rowid = new Vector();



    /**
     * Returns the single static instance, creating it on first call. The public static field can
     * also be read or replaced directly.
     */
    public static DataLocationsAccepted getInstance() {
        if (dataLocationsAccepted == null)
            dataLocationsAccepted = new DataLocationsAccepted();
        return dataLocationsAccepted;
    }

    /**
     * Empties all four lists, leaving every Vector object in place for reuse.
     */
    public void clearData(){
        latitude.clear();
        longitude.clear();
        datetime.clear();
        rowid.clear();

    }


}
