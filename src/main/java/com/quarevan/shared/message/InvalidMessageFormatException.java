package com.quarevan.shared.message;

/**
 * The data objects handed to an interpreter are not a message.
 */

public class InvalidMessageFormatException extends Exception 
{
  public InvalidMessageFormatException(String msg)
  {
    super(msg);
  }
}
