/*
 * Holds the app's custom permission name as a constant for code to reference.
 */
package com.quarera.lalala;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.quarera.lalala.permission.JPUSH_MESSAGE";
  }
}
