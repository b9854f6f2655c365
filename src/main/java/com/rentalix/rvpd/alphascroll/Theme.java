/*
 * A two-value enum naming a dark and a light theme.
 */
package com.rentalix.rvpd.alphascroll;

public enum Theme {

  DARK,
  LIGHT
}
