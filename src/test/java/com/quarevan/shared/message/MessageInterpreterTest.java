/*
 * Checks that MessageInterpreterServer refuses, with InvalidMessageFormatException, a null array,
 * an empty array, a null first element, and an array that starts with a service request instead of
 * a header.
 */
package com.quarevan.shared.message;

import static org.junit.Assert.*;

import org.junit.Test;
import org.openadaptor.dataobjects.DataObject;

public class MessageInterpreterTest 
{
  @Test
  public void refusesWhatIsNotAMessage()
  {
    DataObject[][] malformed = {null, {}, {null}, {new DataObject("ServiceRequest")}};
    for (int i = 0; i < malformed.length; i++)
    {
      try
      {
        new MessageInterpreterServer(malformed[i]);
        fail("accepted malformed message " + i);
      }
      catch (InvalidMessageFormatException imf) {}
    }
  }
}
