package com.quarevan.shared.message;

import com.quarevan.shared.domain.operation.INotification;

import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

/**
 * Builds a message: a header, then what is added. Each add returns the whole message so far. The
 * session and request ids are set on the way out, through MessageInterpreterServer.
 * @see MessageInterpreter
 */

public class MessageBuilder 
{
  private DataObject m_header = new DataObject(MessageInterpreter.HEADER);
  private Vector m_dataObjects = new Vector();

  public MessageBuilder()
  {
    m_header.setAttributeValue(MessageInterpreter.MESSAGE_TYPE, Integer.valueOf(MessageInterpreter.REQUEST));
    m_header.setAttributeValue(MessageInterpreter.REQUEST_ID, Integer.valueOf(-1));
    m_dataObjects.add(m_header);
  }

  /**
   * Adds a request for a service's operation.
   */
  public DataObject[] addServiceRequest(String service, String operation, Object[] args)
  {
    DataObject request = new DataObject(MessageInterpreter.SERVICE_REQUEST);
    request.setAttributeValue(MessageInterpreter.SERVICE, service);
    request.setAttributeValue(MessageInterpreter.OPERATION, operation);
    request.setAttributeValue(MessageInterpreter.ARGUMENTS, args);
    return add(request);
  }

  /**
   * Adds the notification of a reply, which makes the message a reply.
   */
  public DataObject[] addNotification(INotification notification)
  {
    m_header.setAttributeValue(MessageInterpreter.MESSAGE_TYPE, Integer.valueOf(MessageInterpreter.REPLY));
    DataObject dob = new DataObject(MessageInterpreter.NOTIFICATION);
    dob.setAttributeValue(MessageInterpreter.NOTIFICATION, notification);
    return add(dob);
  }

  private DataObject[] add(DataObject dob)
  {
    m_dataObjects.add(dob);
    DataObject[] message = new DataObject[m_dataObjects.size()];
    m_dataObjects.copyInto(message);
    return message;
  }
}
