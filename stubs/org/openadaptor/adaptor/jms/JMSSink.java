/*
 * Stand-in for openADAPTOR 1.x's JMSSink: sends each message to the queue or topic that its
 * properties name (see JMSEndpoint), through the JMS provider found by JNDI.
 */
package org.openadaptor.adaptor.jms;

import jakarta.jms.JMSException;
import jakarta.jms.MessageProducer;

import java.io.IOException;
import java.util.Properties;

import org.openadaptor.adaptor.AbstractSimpleSink;
import org.openadaptor.adaptor.Controller;
import org.openadaptor.adaptor.IbafException;
import org.openadaptor.adaptor.Message;
import org.openadaptor.adaptor.PipelineException;

public class JMSSink extends AbstractSimpleSink
{
  private JMSEndpoint m_endpoint;
  private MessageProducer m_producer;

  public void init(String name, Properties props, String prefix, Controller controller) throws IbafException
  {
    super.init(name, props, prefix, controller);
    m_endpoint = new JMSEndpoint(props, prefix);
    try
    {
      m_producer = m_endpoint.m_session.createProducer(m_endpoint.m_destination);
    }
    catch (JMSException e)
    {
      m_endpoint.close();
      throw new IbafException("JMS producer of " + prefix + " failed: " + e);
    }
  }

  /**
   * Synchronized: callers on several threads share the one JMS session.
   */
  public synchronized void processMessage(Message message) throws PipelineException
  {
    try
    {
      m_producer.send(m_endpoint.toMessage(message.peekDataObjects()));
    }
    catch (JMSException | IOException e)
    {
      throw new PipelineException("JMS send failed: " + e);
    }
  }

  public void close()
  {
    m_endpoint.close();
  }
}
