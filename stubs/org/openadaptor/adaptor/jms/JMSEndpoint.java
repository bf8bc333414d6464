/*
 * Part of the stand-in for openADAPTOR 1.x's JMS components: the connection, session and
 * destination that a JMSSink or JMSSource is configured with, found through JNDI. Messages travel
 * as bytes, the serialized DataObject array, so the provider need not trust their classes.
 *   <prefix>.JNDI_FACTORY, <prefix>.JNDI_PROVIDER_URL      the JNDI initial context
 *   <prefix>.MessageMode                                   Queue or Topic
 *   <prefix>.JMS_QUEUE_FACTORY, <prefix>.JMS_QUEUE         the names looked up in Queue mode
 *   <prefix>.JMS_TOPIC_FACTORY, <prefix>.JMS_TOPIC         the names looked up in Topic mode
 */
package org.openadaptor.adaptor.jms;

import jakarta.jms.BytesMessage;
import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.openadaptor.adaptor.IbafException;
import org.openadaptor.dataobjects.DataObject;

class JMSEndpoint
{
  Connection m_connection;
  Session m_session;
  Destination m_destination;

  JMSEndpoint(Properties props, String prefix) throws IbafException
  {
    // "Queue" reads JMS_QUEUE_FACTORY and JMS_QUEUE, "Topic" JMS_TOPIC_FACTORY and JMS_TOPIC
    String mode = "JMS_" + props.getProperty(prefix + ".MessageMode", "Queue").toUpperCase();
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, props.getProperty(prefix + ".JNDI_FACTORY"));
    if (props.getProperty(prefix + ".JNDI_PROVIDER_URL") != null)
    {
      env.put(Context.PROVIDER_URL, props.getProperty(prefix + ".JNDI_PROVIDER_URL"));
    }
    try
    {
      Context context = new InitialContext(env);
      ConnectionFactory factory = (ConnectionFactory)context.lookup(props.getProperty(prefix + "." + mode + "_FACTORY"));
      m_destination = (Destination)context.lookup(props.getProperty(prefix + "." + mode));
      m_connection = factory.createConnection();
      m_session = m_connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }
    catch (NamingException | JMSException e)
    {
      close();
      throw new IbafException("JMS set-up of " + prefix + " failed: " + e);
    }
  }

  BytesMessage toMessage(DataObject[] dobs) throws JMSException, IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(dobs);
    out.close();
    BytesMessage message = m_session.createBytesMessage();
    message.writeBytes(bytes.toByteArray());
    return message;
  }

  static DataObject[] fromMessage(BytesMessage message) throws JMSException, IOException, ClassNotFoundException
  {
    byte[] bytes = new byte[(int)message.getBodyLength()];
    message.readBytes(bytes);
    return (DataObject[])new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
  }

  void close()
  {
    try
    {
      if (m_connection != null)
      {
        m_connection.close();
      }
    }
    catch (JMSException e)
    {
      System.err.println("JMS close failed: " + e);
    }
  }
}
