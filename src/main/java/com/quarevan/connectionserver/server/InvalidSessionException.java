/*
 * Carries the id of a session that was not found; sessionTimedOut returns true only when no id was
 * given, that is, for the no-argument constructor.
 */
package com.quarevan.connectionserver.server;

/**
 * Invalid session exception
 */

public class InvalidSessionException extends Exception 
{
  private String m_invalidSessionId;
  
  public InvalidSessionException(String invalidSessionId)
  {
    super("Invalid session number " + invalidSessionId);
    m_invalidSessionId = invalidSessionId;
  }

  public InvalidSessionException()
  {
    super();
  }

  public boolean sessionTimedOut()
  {
    if (m_invalidSessionId == null)
    {
      return true;
    }
    return false;
  }
}
