package com.quarevan.connectionserver.iopipes;

import com.quarevan.connectionserver.server.RequestReplyManager;
import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageInterpreterServer;

import org.openadaptor.adaptor.AbstractSimplePipe;
import org.openadaptor.adaptor.PipelineException;
import org.openadaptor.dataobjects.DataObject;

/**
 * A Pipe component that intercepts request-reply messages and 
 * delivers them to the RequestReplyManager that will deliver
 * them to the objects that are waiting to receive them  
 * (UI components via a RequestReplySource component). 
 * @see RequestReplySource
 * @see RequestReplyManager
 */

public class RequestReplyPipe extends AbstractSimplePipe 
{
  /**
   * Stays null until set. While it is null, every reply passes through unchanged.
   */
  private RequestReplyManager m_rrMgr = null;

  public RequestReplyPipe() {}
  
  public void setRequestReplyManager(RequestReplyManager rm) 
  {
    m_rrMgr = rm;
  }

  /**
   * If this message is a reply to a a user request (executed on the UI of the 
   * Application Tool) it is intercepted and delivered to the UI components. 
   * @param inDobs the incoming DataObjects array
   * @return the outgoing DataObject array; null if this is a reply that we do 
   * not need to pass any further
   */
  protected DataObject[] transformDataObjects(DataObject[] inDobs) throws PipelineException 
  {
    try { 
      MessageInterpreterServer mis = new MessageInterpreterServer(inDobs);
      // Non-replies, and replies with a negative request id, pass through untouched. Only a reply
      // with a request id can match a waiting request.
      if (! mis.isReply() || mis.getRequestId() < 0)
      {
        return inDobs;
      }
      else
      {
        // This is a reply to an application tool user request, which we'll see in this server 
        // only if the user is logged in here. We gather it here up to this point and wake up the 
        // the thread waiting for the reply
        if (m_rrMgr != null) 
        {
          // False when the session has a pending list that lacks this request id. The reply then
          // continues down the chain.
          if (m_rrMgr.deliverReply(inDobs)) 
          {
            return null; // delivered, no need to pass this reply down the chain
          } 
          else 
          {
            return inDobs; // not our reply
          }
        } 
        else 
        {
          return inDobs;
        }
      }
    } 
    catch (InvalidMessageFormatException imf) 
    {
      // A message that cannot be interpreted is dropped, not forwarded.
      return null; // invalid format
    }
  }
}
