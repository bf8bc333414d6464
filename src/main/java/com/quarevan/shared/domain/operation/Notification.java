package com.quarevan.shared.domain.operation;

import java.io.Serializable;

/**
 * The notification that a reply message carries, with the reply's result: a service's reply, or
 * the additional information of a long service.
 */

public class Notification implements INotification, Serializable 
{
  private int m_type;
  private int m_serviceStatus;
  private String m_message;
  private Object m_reply;
  /**
   * Stay -1 and null unless setProcess sets them for a long service.
   */
  private long m_processId = -1;
  private long m_processGroupId = -1;
  private String m_processUserName;

  public Notification(int type, int serviceStatus, String message, Object reply)
  {
    m_type = type;
    m_serviceStatus = serviceStatus;
    m_message = message;
    m_reply = reply;
  }

  public void setProcess(long processId, long processGroupId, String processUserName)
  {
    m_processId = processId;
    m_processGroupId = processGroupId;
    m_processUserName = processUserName;
  }

  public int getType()
  {
    return m_type;
  }

  public int getServiceStatus()
  {
    return m_serviceStatus;
  }

  public String getMessage()
  {
    return m_message;
  }

  public Object getReply()
  {
    return m_reply;
  }

  public long getProcessId()
  {
    return m_processId;
  }

  public long getProcessGroupId()
  {
    return m_processGroupId;
  }

  public String getProcessUserName()
  {
    return m_processUserName;
  }
}
