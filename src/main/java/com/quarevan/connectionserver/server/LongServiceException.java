package com.quarevan.connectionserver.server;

/**
 * A long running result task has been scheduled for a server
 * and a process is running on the server. The calling UI can
 * use the long service exception to be notified about the completion
 * of the task and retrieve the results.
 */

public class LongServiceException extends Exception 
{
	private long m_processId;
  private long m_processGroupId;
	private String m_processUserName;
	private Object m_additionalInfo;

	public LongServiceException()
	{
		super();
		// -1 marks an id not yet set. The setters replace it.
		m_processId = -1;
    m_processGroupId = -1;
	}

	public LongServiceException(String msg)
	{
		super(msg);
		m_processId = -1;
    m_processGroupId = -1;
	}

	public long getProcessId() 
	{
		return m_processId;
	}

	public void setProcessId(long id) 
	{
		m_processId = id;
	}

  /**
   * Returns the group id; the getter's name differs from the field's name.
   */
  public long getGroupProcessId() 
  {
    return m_processGroupId;
  }
  
  public void setGroupProcessId(long id) 
  {
    m_processGroupId = id;
  }
  
  public String getProcessUserName()
	{
		return m_processUserName;
	}
	
	public void setProcessUserName(String name)
	{
		m_processUserName = name;
	}
	
	public Object getAdditionalInfo() 
	{
		return m_additionalInfo;
	}

	public void setAdditionalInfo(Object info) 
	{
		m_additionalInfo = info;
	}
}
