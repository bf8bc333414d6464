/*
 * RequestReplySource.sendMessages throws this when getReply returns no reply within the timeout.
 */
package com.quarevan.connectionserver.server;

/**
 * Job timed out exception
 */

public class TimeOutException extends Exception {
  public TimeOutException() {
    super();
  }
  public TimeOutException(String msg) {
    super(msg);
  }
}
