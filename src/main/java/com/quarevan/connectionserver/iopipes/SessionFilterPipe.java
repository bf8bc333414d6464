/*
 * Passes on only the messages whose session id, read through MessageInterpreterServer, is in a
 * registered list that addSessionId builds and removeSessionId trims. Every other message,
 * including one that cannot be interpreted, is dropped by returning null.
 */
package com.quarevan.connectionserver.iopipes;

import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.util.Vector;

import org.openadaptor.adaptor.AbstractSimplePipe;
import org.openadaptor.adaptor.PipelineException;
import org.openadaptor.dataobjects.DataObject;

/**
 * A Pipe that drops all processed messages unless they belong to
 * one of the session ids specified.
 */

public class SessionFilterPipe extends AbstractSimplePipe 
{
  /**
   * Stays null until the first addSessionId, so a filter with no ids added drops everything; a
   * duplicate id is stored twice, and removeSessionId takes out only one copy.
   */
  private Vector m_sessions = null;

  public SessionFilterPipe() {
    super();
  }
  
  public void addSessionId(String sessionId)
  {
    if (m_sessions == null)
    {
      m_sessions = new Vector();
    }
    m_sessions.add(sessionId);
  }

  public boolean removeSessionId(String sessionId)
  {
    return m_sessions == null? false: m_sessions.remove(sessionId);
  }

  protected DataObject[] transformDataObjects(DataObject[] message) throws PipelineException 
  {
    try
    {
      MessageInterpreterServer mis = new MessageInterpreterServer(message);
      if (m_sessions != null && m_sessions.contains(mis.getSessionId()))
      {
        return message;
      }
      else
      {
        return null;
      }
    }
    catch (InvalidMessageFormatException imf)
    {
      return null;
    }
  }
}
