/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.mirabex.tunekast3;

public final class Manifest {
  public static final class permission {
    /**
     * Begins with the application id, so it is unique to this app.
     */
    public static final String C2D_MESSAGE = "com.mirabex.KZENFM.permission.C2D_MESSAGE";
  }
}
