package com.quarevan.shared.domain.operation;

/**
 * Tells how the server processed a request. Service status: 0 done, 1 a long service is running
 * (process id, process group id and user name are set), 2 failed with a message.
 */

public interface INotification 
{
  public int getType();
  public int getServiceStatus();
  public String getMessage();
  public long getProcessId();
  public long getProcessGroupId();
  public String getProcessUserName();
}
