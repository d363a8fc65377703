/*
 * Holds one custom permission name as a string constant.
 */
package com.velderel;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.velderel.permission.C2D_MESSAGE";
  }
}
