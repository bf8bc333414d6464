/*
 * Stand-in for openADAPTOR 1.x's JMSSource: receives the messages of the queue or topic that its
 * properties name (see JMSEndpoint) and passes them down the adaptor. It subscribes in init, so
 * nothing sent after the adaptor is built is missed, and delivers once the controller starts it.
 */
package org.openadaptor.adaptor.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MessageListener;

import java.util.Properties;

import org.openadaptor.adaptor.AbstractSimpleSource;
import org.openadaptor.adaptor.Controller;
import org.openadaptor.adaptor.IbafException;

public class JMSSource extends AbstractSimpleSource implements MessageListener
{
  private JMSEndpoint m_endpoint;

  public void init(String name, Properties props, String prefix, Controller controller) throws IbafException
  {
    super.init(name, props, prefix, controller);
    m_endpoint = new JMSEndpoint(props, prefix);
    try
    {
      m_endpoint.m_session.createConsumer(m_endpoint.m_destination).setMessageListener(this);
    }
    catch (JMSException e)
    {
      m_endpoint.close();
      throw new IbafException("JMS consumer of " + prefix + " failed: " + e);
    }
  }

  public void start() throws IbafException
  {
    try
    {
      m_endpoint.m_connection.start();
    }
    catch (JMSException e)
    {
      throw new IbafException("JMS start failed: " + e);
    }
  }

  public void onMessage(jakarta.jms.Message message)
  {
    try
    {
      sourceProcess(JMSEndpoint.fromMessage((BytesMessage)message));
    }
    catch (Exception e)
    {
      System.err.println("JMS message dropped: " + e);
    }
  }

  public void close()
  {
    m_endpoint.close();
  }
}
