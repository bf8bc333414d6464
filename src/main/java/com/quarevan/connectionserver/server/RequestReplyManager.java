package com.quarevan.connectionserver.server;

import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.util.Hashtable;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

/**
 * An object that caters for request reply over a source and a sink.
 * It can handle multiple sessions and multiple threads concurrently.
 */

public class RequestReplyManager 
{
  /**
   * Replies not yet collected. This table is also the monitor that getReply waits on and
   * deliverReply notifies.
   */
  private Hashtable m_replyBuffer = new Hashtable(); // SessionRequestPair -> DataObject[] (reply)
  /**
   * Ids issued by generateRequestId and not yet collected by getReply.
   */
  private Hashtable m_pendingRequests = new Hashtable(); // m_sessionId (String) -> requests (Vector)

  /**
   * Last issued request id per session. A key being present marks the session as open.
   */
  private Hashtable m_sessions = new Hashtable(); // m_sessionId (String) -> requestCounter (Integer)

  public RequestReplyManager() 
  { 
  }

  public void openSession(String sessionId) 
  {
    synchronized(m_sessions) 
    {
      // Reopening an existing session resets its counter to 0, so its next id is 1.
      m_sessions.put(sessionId, 0);
    }
  }
  
  public void closeSession(String sessionId) throws InvalidSessionException 
  { 
    synchronized(m_sessions) 
    {
      Integer reqCounter = (Integer)m_sessions.get(sessionId); 
      if (reqCounter == null) 
      {
        throw new InvalidSessionException(sessionId);
      }
      
      // Only the counter entry is removed. Pending ids and buffered replies for the session
      // remain.
      m_sessions.remove(sessionId);
    }
  }   

  public void closeAllSessions() 
  {
    synchronized(m_sessions) 
    {
      m_sessions.clear();
    }
  }

  public Vector getSessionIds()
  {
    synchronized(m_sessions)
    {
      return new Vector(m_sessions.keySet());
    }
  }

  public boolean hasOpenSessions()
  {
    if (m_sessions.size() > 0)
    {
      return true;
    }
    return false;
  }  
  
  public DataObject[] getReply(String sessionId, int requestId, int timeOut)
  {
    // Waits first, then unregisters the id whether or not a reply came. A later reply for it is
    // then refused while the session keeps a pending list.
    SessionRequestPair key = new SessionRequestPair(sessionId, requestId);
    Object reply = getReply(key, timeOut);
    synchronized(m_pendingRequests)
    {
      Vector requests = (Vector)m_pendingRequests.get(sessionId); 
      if (requests != null)
      {
        requests.remove(Integer.valueOf(requestId));
        m_pendingRequests.put(sessionId, requests);        
      }
    }
    if (reply == null)
    {
      // A reply delivered after the wait but before the id was unregistered
      reply = getReply(key, 0);
    }
    return (DataObject[]) reply;
  }
  
  public boolean deliverReply(DataObject[] reply) 
  {
    MessageInterpreterServer mis = null;
    SessionRequestPair key = null;
    try 
    {
      mis = new MessageInterpreterServer(reply);   
      key = new SessionRequestPair(mis.getSessionId(), mis.getRequestId());    
    }
    catch (InvalidMessageFormatException e)
    {
      return false;
    }
    synchronized(m_pendingRequests) 
    {
      // A session with no pending list accepts any reply. Only a list that lacks this id refuses
      // it.
      Vector requests = (Vector)m_pendingRequests.get(key.m_sessionId);
      
      // not the one we are waiting for, we should ignore it
      if (requests != null && !requests.contains(Integer.valueOf(key.m_requestId)))
      {      
      	return false;
      }
    }
    synchronized (m_replyBuffer) 
    {
      // A second reply with the same session and id replaces an uncollected earlier one.
      m_replyBuffer.put(key, reply); 
      m_replyBuffer.notifyAll();
    }
    return true;
  }

  public int generateRequestId(String sessionId) throws InvalidSessionException
  {
    int counter;
    synchronized (m_sessions)
    {
      Integer reqCounter = (Integer)m_sessions.get(sessionId); 
      if (reqCounter == null) 
      {
        throw new InvalidSessionException(sessionId);
      }
      // Ids wrap from Integer.MAX_VALUE to 0 instead of overflowing to a negative number.
      // RequestReplyPipe ignores replies with negative ids.
      if (reqCounter.intValue() == Integer.MAX_VALUE)
      {
        counter = 0; 
      }
      else
      {
        counter = reqCounter.intValue() + 1;
      } 
      reqCounter = Integer.valueOf(counter);
      m_sessions.put(sessionId, reqCounter);      
    }
    // The id becomes pending before the caller sends the request, so deliverReply accepts its
    // reply.
    synchronized(m_pendingRequests)
    {
      Vector requests = (Vector)m_pendingRequests.get(sessionId);      
      if (requests == null)
      {
        requests = new Vector();
      }
      requests.add(Integer.valueOf(counter));
      m_pendingRequests.put(sessionId, requests);
    }    
    return counter;
  }       
  
  /**
   * A pair consisting off a session Id and a request Id.
   * It is used as a key in RequestReplyManager.m_replyBuffer
   */
  private class SessionRequestPair
  {
    public String m_sessionId;
    public int m_requestId;
    
    public SessionRequestPair(String sessionId, int requestId) 
    {
      m_sessionId = sessionId;
      m_requestId = requestId;
    }
    
    public int hashCode() 
    {
      // The sum may overflow, which only wraps the hash. A null session id throws here.
      return m_sessionId.hashCode() + m_requestId;
    }
    
    public boolean equals(Object o) 
    {
      if (o instanceof SessionRequestPair) 
      {
        SessionRequestPair other = (SessionRequestPair)o;
        if (m_sessionId.equals(other.m_sessionId) && m_requestId == other.m_requestId) 
        {
          return true;
        }
        else 
        {
          return false;
        }
      }
      else 
      {
        return false;
      }
    }
  }

  /**
   * Returns the reply to a request.
   * Waits until the amount of time specified in the timeOut
   * parameter elapses. If somebody calls deliverReply during
   * that time, the reply is returned; null is returned otherwise.
   * @param keyToWaitFor a key that identifies this unique message
   * in the replyBuffer. Should implement equals and hashCode.
   * @param timeOut time to wait in milliseconds; a negative number
   * is interpreted as an immediate check.
   * @return the reply
   */
  private Object getReply(Object keyToWaitFor, int timeOut)
  {
    // timeLeft shrinks by the measured wait on each pass, e.g. 1000 ms with a wakeup after 300 ms
    // leaves 700. Wakeups for other keys loop back to wait again.
    int timeLeft = timeOut;
    synchronized (m_replyBuffer) 
    {
      while (true)
      {
        Object o = m_replyBuffer.get(keyToWaitFor);
        if (o != null) 
        {
          m_replyBuffer.remove(keyToWaitFor);
          return o;
        }
        else if (timeLeft <= 0)
        {
          // Zero or negative time returns null after a single check.
          return null;
        }
        else 
        {
          long oldTime = System.currentTimeMillis();
          try 
          {
            m_replyBuffer.wait(timeLeft);
          }
          catch (InterruptedException ie)
          {
            // An interrupted wait returns null, the same result as a timeout, and keeps the
            // thread's interrupt status.
            Thread.currentThread().interrupt();
            return null;
          }
          timeLeft = (int)(timeLeft - (System.currentTimeMillis() - oldTime));
        }
      }
    }
  }
}
