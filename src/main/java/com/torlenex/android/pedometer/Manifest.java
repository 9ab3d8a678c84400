/*
 * Holds the package's custom maps-receive permission name as a string constant.
 */
package com.torlenex.android.pedometer;

public final class Manifest {
  
  public static final class permission {
    public static final String MAPS_RECEIVE="com.torlenex.android.pedometer.permission.MAPS_RECEIVE";
  }
}
