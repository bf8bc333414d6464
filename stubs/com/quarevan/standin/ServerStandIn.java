/*
 * A stand-in for the BAS application server, which cannot be had here: a plain program that lets
 * the connection layer run. It starts an embedded ActiveMQ broker on its broker port, answers the
 * login line protocol of ConnectionFactory on its login port (both on loopback) for the users of a
 * file such as stubs/users.txt, and answers each request of the input queue on the output topic:
 *   "Session Mgr"/"logout"  ends the session
 *   "Echo"/"echo"           replies with the arguments joined by spaces
 *   "Report"/"run"          a long service: answers at once with service status 1, and a little
 *                           later sends the session a completion message with the report
 * Any other service fails with a message naming it; a request of a session that it does not hold
 * fails with BAS_SESSION_TIMEOUT.
 * Usage: ServerStandIn loginPort brokerPort [usersFile]
 */
package com.quarevan.standin;

import com.quarevan.shared.domain.operation.Notification;
import com.quarevan.shared.message.InvalidMessageFormatException;
import com.quarevan.shared.message.MessageBuilder;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

import org.apache.activemq.broker.BrokerService;
import org.openadaptor.adaptor.AbstractSimplePipe;
import org.openadaptor.adaptor.PipelineException;
import org.openadaptor.adaptor.RunAdaptor;
import org.openadaptor.dataobjects.DataObject;

public class ServerStandIn implements Runnable
{
  private static final String ADAPTOR = "StandIn";

  private Hashtable m_users = new Hashtable(); // name -> {name, password, domain, access level}
  private Hashtable m_sessions = new Hashtable(); // session id -> login name
  private long m_lastProcessId = 0;
  /**
   * What a local connection is told: JNDI factory class, provider URL, connection factory, input
   * queue and output topic.
   */
  private String[] m_jms;
  private BrokerService m_broker;
  private ServerSocket m_loginSocket;
  private RunAdaptor m_adaptor;

  public ServerStandIn(int loginPort, int brokerPort, String usersFile) throws Exception
  {
    BufferedReader users = new BufferedReader(new FileReader(usersFile));
    for (String line = users.readLine(); line != null; line = users.readLine())
    {
      String[] user = line.trim().split("\\s+");
      if (user.length == 4 && !user[0].startsWith("#"))
      {
        m_users.put(user[0], user);
      }
    }
    users.close();

    String brokerUrl = "tcp://127.0.0.1:" + brokerPort;
    m_jms = new String[] {"org.apache.activemq.jndi.ActiveMQInitialContextFactory", brokerUrl,
                          "ConnectionFactory", "dynamicQueues/BAS.Input", "dynamicTopics/BAS.Output"};
    m_broker = new BrokerService();
    m_broker.setPersistent(false);
    m_broker.setUseJmx(false);
    m_broker.setUseShutdownHook(false);
    m_broker.addConnector(brokerUrl);
    m_broker.start();

    // Requests flow from the input queue (IN) through the services (SVC) to the output topic (OUT)
    Properties props = new Properties();
    props.setProperty(ADAPTOR + ".Component1.Name", "IN");
    props.setProperty(ADAPTOR + ".Component2.Name", "SVC");
    props.setProperty(ADAPTOR + ".Component3.Name", "OUT");
    props.setProperty(ADAPTOR + ".IN.LinkTo1", "SVC");
    props.setProperty(ADAPTOR + ".SVC.LinkTo1", "OUT");
    props.setProperty(ADAPTOR + ".IN.ClassName", "org.openadaptor.adaptor.jms.JMSSource");
    props.setProperty(ADAPTOR + ".SVC.ClassName", ServicePipe.class.getName());
    props.setProperty(ADAPTOR + ".OUT.ClassName", "org.openadaptor.adaptor.jms.JMSSink");
    setJMSProperties(props, "IN", "Queue", m_jms[3]);
    setJMSProperties(props, "OUT", "Topic", m_jms[4]);
    m_adaptor = new RunAdaptor(ADAPTOR, props);
    ((ServicePipe)m_adaptor.getComponentByName("SVC")).m_server = this;
    new Thread(m_adaptor).start();

    m_loginSocket = new ServerSocket(loginPort, 50, InetAddress.getLoopbackAddress());
  }

  private void setJMSProperties(Properties props, String component, String mode, String destination)
  {
    String prefix = ADAPTOR + "." + component;
    props.setProperty(prefix + ".JNDI_FACTORY", m_jms[0]);
    props.setProperty(prefix + ".JNDI_PROVIDER_URL", m_jms[1]);
    props.setProperty(prefix + ".MessageMode", mode);
    props.setProperty(prefix + ".JMS_" + mode.toUpperCase() + "_FACTORY", m_jms[2]);
    props.setProperty(prefix + ".JMS_" + mode.toUpperCase(), destination);
  }

  public static void main(String[] args) throws Exception
  {
    ServerStandIn server = new ServerStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                                             args.length > 2 ? args[2] : "stubs/users.txt");
    System.out.println("Server stand-in: login port " + args[0] + ", broker port " + args[1]);
    server.run();
    System.out.println("Server stand-in stopped");
  }

  /**
   * Answers login connections, one at a time, until a shutdown request or stop().
   */
  public void run()
  {
    while (!m_loginSocket.isClosed())
    {
      try (Socket socket = m_loginSocket.accept())
      {
        if (!answer(socket))
        {
          stop();
        }
      }
      catch (IOException ioe)
      {
        if (!m_loginSocket.isClosed())
        {
          System.err.println("Login connection failed: " + ioe);
        }
      }
    }
  }

  public void stop()
  {
    try
    {
      m_loginSocket.close();
      m_adaptor.getController().terminate();
      m_adaptor.close(); // before the broker goes
      m_broker.stop();
    }
    catch (Exception e)
    {
      System.err.println("Stopping the stand-in failed: " + e);
    }
  }

  public boolean holdsSession(String sessionId)
  {
    return m_sessions.containsKey(sessionId);
  }

  /**
   * @return false for a shutdown request
   */
  private boolean answer(Socket socket) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
    if (!"]]>]]>HOWDY".equals(in.readLine()))
    {
      return true;
    }
    out.println("HOWDY");
    String request = in.readLine();
    if ("shutdown".equals(request))
    {
      return false;
    }
    else if ("login".equals(request))
    {
      login(in, out);
    }
    else if (request != null)
    {
      // The plain form: the reply port came, then the credentials if the caller has them
      String[] user = null;
      socket.setSoTimeout(1000);
      try
      {
        if ("User Name".equals(in.readLine()))
        {
          String name = in.readLine();
          in.readLine();
          user = findUser(name, in.readLine());
        }
      }
      catch (SocketTimeoutException ste)
      {
        // no credentials
      }
      out.println(user == null ? "-1" : openSession(user[0]));
    }
    return true;
  }

  private void login(BufferedReader in, PrintWriter out) throws IOException
  {
    String connectionType = in.readLine();
    in.readLine(); // login mode
    String[] credentials = in.readLine().split("@@@"); // domain, user, password[, 1]
    for (int i = 0; i < 5; i++)
    {
      in.readLine(); // reply port, remote address, referring URL, platform, native mobile
    }
    String[] user = credentials.length < 3 ? null : findUser(credentials[1], credentials[2]);
    if (user == null)
    {
      out.println("-1");
      out.println("Unknown user or wrong password");
      return;
    }
    // Session id, domain, entity (none), login name, access level, locale, time zone, theme, rtl,
    // version, testing mode, timeout, session object name
    String[] lines = {openSession(user[0]), user[2], "null", user[0], user[3], "en", "UTC", "default",
                      "false", "1.0", "false", "1800", "null"};
    for (int i = 0; i < lines.length; i++)
    {
      out.println(lines[i]);
    }
    if (connectionType.equals("local"))
    {
      for (int i = 0; i < m_jms.length; i++)
      {
        out.println(m_jms[i]);
      }
    }
  }

  private String[] findUser(String name, String password)
  {
    String[] user = (String[])m_users.get(name);
    return user != null && user[1].equals(password) ? user : null;
  }

  private String openSession(String loginName)
  {
    String sessionId = UUID.randomUUID().toString();
    m_sessions.put(sessionId, loginName);
    return sessionId;
  }

  /**
   * @return the reply to a request
   */
  private DataObject[] serve(MessageInterpreterServer request, ServicePipe pipe) throws InvalidMessageFormatException
  {
    String sessionId = request.getSessionId();
    String user = sessionId == null ? null : (String)m_sessions.get(sessionId);
    String service = request.getService() + "/" + request.getOperation();
    String text = join(request.getArguments());
    Notification notif;
    if (user == null)
    {
      notif = new Notification(1, 2, "BAS_SESSION_TIMEOUT", null);
    }
    else if (service.equals("Session Mgr/logout"))
    {
      m_sessions.remove(sessionId);
      notif = new Notification(1, 0, null, null);
    }
    else if (service.equals("Echo/echo"))
    {
      notif = new Notification(1, 0, null, text);
    }
    else if (service.equals("Report/run"))
    {
      long processId = ++m_lastProcessId;
      notif = new Notification(1, 1, null, "Report of '" + text + "' started");
      notif.setProcess(processId, 1000 + processId, user);
      Notification done = new Notification(1, 0, null, "Report of '" + text + "': " + text.length() + " characters");
      done.setProcess(processId, 1000 + processId, user);
      // Not a reply to a waiting request: request id -1
      DataObject[] completion = reply(sessionId, -1, done);
      new Thread(() -> pipe.sendLater(completion, 200)).start();
    }
    else
    {
      notif = new Notification(1, 2, "Unknown service " + service, null);
    }
    return reply(sessionId, request.getRequestId(), notif);
  }

  private static DataObject[] reply(String sessionId, int requestId, Notification notif) throws InvalidMessageFormatException
  {
    DataObject[] reply = new MessageBuilder().addNotification(notif);
    MessageInterpreterServer mis = new MessageInterpreterServer(reply);
    mis.setSessionId(sessionId);
    mis.setRequestId(requestId);
    return reply;
  }

  private static String join(Object[] args)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; args != null && i < args.length; i++)
    {
      text.append(i == 0 ? "" : " ").append(args[i]);
    }
    return text.toString();
  }

  /**
   * The stand-in's services, between its input queue and its output topic.
   */
  public static class ServicePipe extends AbstractSimplePipe
  {
    private ServerStandIn m_server;

    protected DataObject[] transformDataObjects(DataObject[] request) throws PipelineException
    {
      try
      {
        return m_server.serve(new MessageInterpreterServer(request), this);
      }
      catch (InvalidMessageFormatException imf)
      {
        return null;
      }
    }

    void sendLater(DataObject[] message, long delay)
    {
      try
      {
        Thread.sleep(delay);
        passOn(message);
      }
      catch (Exception e)
      {
        System.err.println("Stand-in message not sent: " + e);
      }
    }
  }
}
