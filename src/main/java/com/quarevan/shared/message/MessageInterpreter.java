package com.quarevan.shared.message;

import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.domain.operation.Notification;

import org.openadaptor.dataobjects.DataObject;

/**
 * Reads a message: an array of data objects whose first element is the header (message type,
 * session id, request id), followed by service requests or, in a reply, the notification that
 * tells how the server processed the request and carries its result.
 * @see MessageBuilder
 */

public class MessageInterpreter 
{
  // Data object types and attribute names of a message
  static final String HEADER = "Header";
  static final String MESSAGE_TYPE = "MessageType";
  static final String SESSION_ID = "SessionId";
  static final String REQUEST_ID = "RequestId";
  static final String SERVICE_REQUEST = "ServiceRequest";
  static final String SERVICE = "Service";
  static final String OPERATION = "Operation";
  static final String ARGUMENTS = "Arguments";
  static final String NOTIFICATION = "Notification";

  // Message types; 1 is a one-way message
  static final int REQUEST = 0;
  static final int REPLY = 2;

  protected DataObject[] m_message;

  public MessageInterpreter(DataObject[] message) throws InvalidMessageFormatException
  {
    if (message == null || message.length == 0 || message[0] == null || !HEADER.equals(message[0].getType()))
    {
      throw new InvalidMessageFormatException("Not a message: it does not start with a header");
    }
    m_message = message;
  }

  /**
   * @return the notification of a reply; null if the message has none
   */
  public INotification getNotification()
  {
    DataObject notification = find(NOTIFICATION);
    return notification == null ? null : (INotification)notification.getAttributeValue(NOTIFICATION);
  }

  /**
   * @return the result that the reply carries; null if it carries none
   */
  public Object getReply()
  {
    return getReply(getNotification());
  }

  /**
   * The result that a notification carries: a service's reply, or the additional information of a
   * long service.
   */
  public static Object getReply(INotification notif)
  {
    return notif == null ? null : ((Notification)notif).getReply();
  }

  /**
   * @return the first data object of the given type; null if there is none
   */
  protected DataObject find(String type)
  {
    for (int i = 0; i < m_message.length; i++)
    {
      if (m_message[i] != null && type.equals(m_message[i].getType()))
      {
        return m_message[i];
      }
    }
    return null;
  }
}
