package com.quarevan.shared.message;

import org.openadaptor.dataobjects.DataObject;

/**
 * Reads and addresses a message as the server and the connection layer see it: its header and its
 * service request. The setters write into the message itself.
 */

public class MessageInterpreterServer extends MessageInterpreter 
{
  public MessageInterpreterServer(DataObject[] message) throws InvalidMessageFormatException
  {
    super(message);
  }

  public int getMessageType()
  {
    return ((Integer)m_message[0].getAttributeValue(MESSAGE_TYPE)).intValue();
  }

  public boolean isReply()
  {
    return getMessageType() == REPLY;
  }

  public int getRequestId()
  {
    return ((Integer)m_message[0].getAttributeValue(REQUEST_ID)).intValue();
  }

  public void setRequestId(int requestId)
  {
    m_message[0].setAttributeValue(REQUEST_ID, Integer.valueOf(requestId));
  }

  public String getSessionId()
  {
    return (String)m_message[0].getAttributeValue(SESSION_ID);
  }

  public void setSessionId(String sessionId)
  {
    m_message[0].setAttributeValue(SESSION_ID, sessionId);
  }

  // The first service request of the message; null when it has none

  public String getService()
  {
    return (String)getRequestValue(SERVICE);
  }

  public String getOperation()
  {
    return (String)getRequestValue(OPERATION);
  }

  public Object[] getArguments()
  {
    return (Object[])getRequestValue(ARGUMENTS);
  }

  private Object getRequestValue(String name)
  {
    DataObject request = find(SERVICE_REQUEST);
    return request == null ? null : request.getAttributeValue(name);
  }
}
