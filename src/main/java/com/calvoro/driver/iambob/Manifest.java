/*
 * Holds one public string constant naming the C2D_MESSAGE permission for this package.
 */
package com.calvoro.driver.iambob;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.calvoro.driver.iambob.permission.C2D_MESSAGE";
    }
}
