package com.quarevan.connectionserver.server;

/**
 * Generic Exception in a BAS server
 */

public class BASServerException extends Exception {
  /**
   * Checked exception carrying only an optional message.
   */
  public BASServerException() {
    super();
  }
  public BASServerException(String msg) {
    super(msg);
  }
}
