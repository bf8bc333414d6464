package com.quarevan.connectionserver.server;

import java.net.Socket;

/**
 * An object that is sent back to the Application Tool
 * UI part when logging in.
 */

public class BASLoginReply {

	/**
	 * Plain public fields with no logic. The receiver reads them directly, and any of them may be
	 * null.
	 */
	public IInteractionSession m_session;
  public String m_directoryServiceFactory;
  public String m_directoryServiceProviderURL;
	public String m_jmsFactory;
	public String m_inputQueueName;
	public String m_outputTopicName;
  public Socket m_socket;

	public BASLoginReply() {}
}
