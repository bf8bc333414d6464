package com.quarevan.connectionserver.iopipes;

import com.quarevan.connectionserver.server.InvalidSessionException;
import com.quarevan.connectionserver.server.RequestReplyManager;
import com.quarevan.connectionserver.server.TimeOutException;
import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.openadaptor.adaptor.AbstractSimpleSource;
import org.openadaptor.adaptor.Controller;
import org.openadaptor.adaptor.IbafException;
import org.openadaptor.dataobjects.DataObject;

/**
 * A Source component that injects a request message
 * into the message processing loop
 * and get a reply back, or times out otherwise.
 */

public class RequestReplySource extends AbstractSimpleSource 
{
  /**
   * Must be set before sendMessages, which throws IbafException otherwise.
   */
  private RequestReplyManager m_rrMgr;

  public RequestReplySource() {
    super();
  }
  
  public void setRequestReplyManager(RequestReplyManager rm) 
  {
    m_rrMgr = rm;
  }
  
  public RequestReplyManager getRequestReplyManager() 
  {
    return m_rrMgr;
  }

  public void init(String name, Properties props, String prefix, Controller controller) throws IbafException
  {
    super.init(name, props, prefix, controller);
    setSourceType("Callback");
  }

  /**
   * Send a request/message to openADAPTOR 
   * @param sessionId session id
   * @param messages is a Vector of
   * arrays of DataObjects representing the messages to send
   * @param timeOut the timeout, in milliseconds
   * @return the reply; null if fire-and-forget or if the timeout is negative
   */
  public DataObject[] sendMessages(String sessionId, Vector messages, int timeOut) 
    throws IbafException, InvalidMessageFormatException, InvalidSessionException, TimeOutException
  {
    if (m_rrMgr == null) 
    {
      throw new IbafException("Request Reply Manager not initialised");
    }
    
    // Only the first message decides one-way versus request, and only it receives the request and
    // session ids. An empty Vector throws NoSuchElementException here.
    DataObject[] first = (DataObject[])messages.firstElement();
    MessageInterpreterServer mis = new MessageInterpreterServer(first);
    if (mis.getMessageType() == 1) // one-way message
    {
      if (messages.size() == 1)
      {
        if (!sourceProcess(first))
        {
          throw new IbafException("Error processing output message");
        }
      }
      else
      {
        if (!sourceProcess(convertMessages(messages)))
        {
          throw new IbafException("Error processing output message");
        }         
      }
      return null; // fire and forget message, don't expect an answer
    }
      
    // it's a request - we are awaiting a reply
    int requestId = m_rrMgr.generateRequestId(sessionId);
    // Set before sourceProcess so the outgoing message carries them.
    mis.setRequestId(requestId);
    mis.setSessionId(sessionId);

    // A single message is sent as it is. Several are flattened into one array and sent together.
    if (messages.size() == 1)
    {
      if (!sourceProcess(first))
      {
        throw new IbafException("Error processing output message");
      }
    }
    else
    {
      if (!sourceProcess(convertMessages(messages)))
      {
        throw new IbafException("Error processing output message");
      }         
    }
    
    // Zero still goes to getReply, which checks the buffer once without waiting.
    if (timeOut < 0)
    {
      return null; // no need to wait for a response
    }
    DataObject[] reply = m_rrMgr.getReply(sessionId, requestId, timeOut);
    // Null means no reply arrived within timeOut, or the wait was interrupted.
    if (reply == null) 
    {
      throw new TimeOutException();
    }
    
    return reply; // successful reply
  }
  
  /**
   * Concatenates all data objects in message order, e.g. arrays of 2 and 3 give one array of 5.
   */
  private static DataObject[] convertMessages(Vector messages)
  {
    Vector m = new Vector();
    Iterator iter = messages.iterator();
    while(iter.hasNext())
    {
      DataObject[] msg = (DataObject[])iter.next();
      for(int i=0; i<msg.length; i++)
      {
        m.add(msg[i]);
      }
    }
    DataObject[] results = new DataObject[m.size()];
    m.copyInto(results);
    return results;
  }
}
