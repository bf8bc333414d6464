/*
 * Stand-in for openADAPTOR 1.x's Message: the data objects that a sink receives.
 */
package org.openadaptor.adaptor;

import org.openadaptor.dataobjects.DataObject;

public class Message
{
  private DataObject[] m_dataObjects;

  public Message(DataObject[] dataObjects)
  {
    m_dataObjects = dataObjects;
  }

  /**
   * Returns the data objects without taking them out of the message.
   */
  public DataObject[] peekDataObjects()
  {
    return m_dataObjects;
  }
}
