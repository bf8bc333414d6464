/*
 * Checked exception with an optional detail message and no fields of its own.
 */
package com.quarevan.connectionserver.server;

/**
 * Connection exception
 */

public class ConnectionException extends Exception {

  public ConnectionException() {
    super();
  }
  public ConnectionException(String msg) {
    super(msg);
  }
}
