/*
 * Drives ConnectionFactory end to end against a ServerStandIn that is started once for the class
 * on a free loopback login port, with its broker on a second free port. The tests cover successful
 * and failing logins, credential strings, request and reply with errors and time-outs, releasing
 * sessions, an adaptor reset, the plain login form, shutdown, and long-service completions
 * collected with listen, putBack and getServerMessages. Each test builds its own factory and ends
 * with shutdown or releases. The shared server keeps its sessions and process counter across
 * tests, so each check uses only the ids of its own test.
 */
package com.quarevan.connectionserver.server;

import static org.junit.Assert.*;

import com.quarevan.shared.domain.operation.INotification;
import com.quarevan.shared.message.MessageBuilder;
import com.quarevan.shared.message.MessageInterpreter;
import com.quarevan.standin.ServerStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openadaptor.adaptor.RunAdaptor;
import org.openadaptor.dataobjects.DataObject;

/**
 * The jobs of ConnectionFactory, against the server stand-in on free loopback ports.
 */

public class ConnectionFactoryTest 
{
  private static final String HOST = "127.0.0.1";
  private static ServerStandIn s_server;
  private static int s_loginPort;

  @BeforeClass
  public static void startServer() throws Exception
  {
    s_loginPort = freePort();
    s_server = startStandIn(s_loginPort);
  }

  @AfterClass
  public static void stopServer()
  {
    s_server.stop();
  }

  /**
   * Port 0 makes the system choose an unused port; the socket is closed on return so that the
   * caller can bind that number.
   */
  static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  static ServerStandIn startStandIn(int loginPort) throws Exception
  {
    // The server needs its own thread because run blocks while accepting logins until stop or a
    // shutdown request.
    ServerStandIn server = new ServerStandIn(loginPort, freePort(), "stubs/users.txt");
    new Thread(server).start();
    return server;
  }

  private static IInteractionSession login(ConnectionFactory factory, String user, String password) throws Exception
  {
    // Every test login is a local connection to domain Sales, with the same trailing null, null,
    // 0, false arguments as EchoExample.
    return factory.createLocalSocketConnection(HOST, s_loginPort, "default", user, password, false, "Sales", 
                                               null, null, 0, false);
  }

  private static Object send(ConnectionFactory factory, IInteractionSession session, String service, String operation, 
                             String arg, int timeOut) throws Exception
  {
    // Wraps one string argument in a fresh request; Echo sends that string back, which the asserts
    // below rely on.
    return factory.sendMessage(session.getId(), new MessageBuilder().addServiceRequest(service, operation, new Object[] {arg}), 
                               timeOut);
  }

  @Test
  public void logsInAndSharesTheAdaptors() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    // The id the factory returns is one that ServerStandIn opened. The other fields come from the
    // lines of its login answer: the access level from the users file, and UTC and 1800 as fixed
    // values.
    assertTrue(s_server.holdsSession(alice.getId()));
    assertEquals("alice", alice.getLoginName());
    assertEquals("Sales", alice.getDomainName());
    assertEquals("Admin", alice.getAccessLevel());
    assertEquals("UTC", alice.getTimezone());
    assertEquals(1800, alice.getTimeout());

    IInteractionSession bob = login(factory, "bob", "letmein");
    assertNotEquals(alice.getId(), bob.getId());
    assertEquals("User", bob.getAccessLevel());
    // alice's session still runs through the adaptors built at her login
    assertEquals("a", send(factory, alice, "Echo", "echo", "a", 5000));
    assertEquals("b", send(factory, bob, "Echo", "echo", "b", 5000));
    factory.shutdown();
  }

  @Test
  public void refusedOrUnreachableLogins() throws Exception
  {
    try
    {
      // A wrong password makes the server send -1 and then a message line; the factory is expected
      // to raise AccessDeniedException carrying that line.
      login(new ConnectionFactory(), "alice", "wrong");
      fail();
    }
    catch (AccessDeniedException ade)
    {
      assertEquals("Unknown user or wrong password", ade.getMessage());
    }
    try
    {
      // Nothing listens on a port that freePort returns, so the connect itself fails and must
      // surface as ConnectionException.
      new ConnectionFactory().createLocalSocketConnection(HOST, freePort(), "default", "alice", "secret", false, "Sales", 
                                                          null, null, 0, false);
      fail();
    }
    catch (ConnectionException ce) {}
    // The server closes the socket before the handshake's answer, then in the middle of the reply
    for (String session : new String[] {null, "s1"})
    {
      try
      {
        // With null the socket closes right after the first line. With s1 the handshake succeeds,
        // but the login answer stops after the session id. Both truncated answers must fail as
        // ConnectionException.
        new ConnectionFactory().createLocalSocketConnection(HOST, closingServer(session), "default", "alice", "secret", 
                                                            false, "Sales", null, null, 0, false);
        fail();
      }
      catch (ConnectionException ce) {}
    }

    // A remote login through the lower-level call gets a session but no JMS factory, because
    // ServerStandIn sends the JMS lines only for a local connection. The caller owns the returned
    // socket and closes it.
    BASLoginReply remote = ConnectionFactory.sendSocketLoginRequest(HOST, s_loginPort, "default", 
      ConnectionFactory.buildCredentials("Sales", "bob", "letmein", false), ConnectionFactory.CONNECTION_REMOTE, 
      -1, null, null, 0, false);
    assertTrue(s_server.holdsSession(remote.m_session.getId()));
    assertNull(remote.m_jmsFactory);
    remote.m_socket.close();
  }

  /**
   * A server that reads the handshake and, given a session, answers it and the login with only that
   * session line, then closes the socket. Returns its port.
   */
  private static int closingServer(String session) throws Exception
  {
    // A backlog of 1 on loopback is enough for the single connection it serves; try-with-resources
    // closes both sockets when the thread ends.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (ServerSocket s = server; Socket socket = s.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        in.readLine();
        if (session != null)
        {
          out.println("HOWDY");
          // A login sends nine lines after the handshake: the request word, the connection type,
          // the login mode, the credentials and five more, as ServerStandIn.login reads them.
          for (int i = 0; i < 9; i++)
          {
            in.readLine();
          }
          // Only the session id is sent before the socket closes, whereas a full answer has twelve
          // more lines.
          out.println(session);
        }
      }
      catch (IOException e) {}
    }).start();
    return server.getLocalPort();
  }

  @Test
  public void buildsCredentials()
  {
    // A null user name gives no credentials at all.
    assertNull(ConnectionFactory.buildCredentials("Sales", null, "x", false));
    assertEquals(" @@@ @@@", ConnectionFactory.buildCredentials("", "", null, false));
    // The true flag adds a fourth part, 1, which ServerStandIn.login ignores because it uses only
    // the first three parts.
    assertEquals("Sales@@@bob@@@pw@@@1", ConnectionFactory.buildCredentials("Sales", "bob", "pw", true));
  }

  @Test
  public void sendsRequests() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    // Two arguments come back joined by a space, so the reply is the single string Hello server.
    assertEquals("Hello server", factory.sendMessage(alice.getId(), 
      new MessageBuilder().addServiceRequest("Echo", "echo", new Object[] {"Hello", "server"}), 5000));
    try
    {
      // A service that fails with status 2 is expected to raise BASServerException carrying the
      // server's message.
      send(factory, alice, "Nope", "x", "", 5000);
      fail();
    }
    catch (BASServerException bse)
    {
      assertEquals("Unknown service Nope/x", bse.getMessage());
    }
    try
    {
      // A time-out of 0 is expected to give up before the reply arrives, raising TimeOutException.
      send(factory, alice, "Echo", "echo", "late", 0);
      fail();
    }
    catch (TimeOutException toe) {}

    // logout removes the session on the server, and its reply carries no result, hence null.
    assertNull(send(factory, alice, "Session Mgr", "logout", null, 5000));
    try
    {
      // The server now answers BAS_SESSION_TIMEOUT, which the factory is expected to turn into
      // InvalidSessionException with sessionTimedOut true.
      send(factory, alice, "Echo", "echo", "a", 5000);
      fail();
    }
    catch (InvalidSessionException ise)
    {
      assertTrue(ise.sessionTimedOut());
    }
    factory.shutdown();
  }

  @Test
  public void releasesAndShutsDownWithTheLastSession() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    IInteractionSession bob = login(factory, "bob", "letmein");

    // Releasing one of two sessions ends it on the server, while the other session keeps working
    // through the same factory.
    factory.releaseConnection(alice);
    assertFalse(s_server.holdsSession(alice.getId()));
    assertEquals("b", send(factory, bob, "Echo", "echo", "b", 5000));

    // After the last release, getServerMessages returns null and sending fails with
    // ConnectionException, yet a new login on the same factory works again.
    factory.releaseConnection(bob);
    assertFalse(s_server.holdsSession(bob.getId()));
    assertNull(factory.getServerMessages(bob.getId())); // no adaptors
    try
    {
      send(factory, bob, "Echo", "echo", "late", 5000);
      fail();
    }
    catch (ConnectionException ce) {}

    IInteractionSession again = login(factory, "alice", "secret");
    assertEquals("c", send(factory, again, "Echo", "echo", "c", 5000));
    factory.releaseConnection(again);
  }

  @Test
  public void resetKeepsEverySession() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    IInteractionSession bob = login(factory, "bob", "letmein");
    // The JMS connection of the requests drops, so the next send resets the adaptors
    Field input = ConnectionFactory.class.getDeclaredField("m_inputAdaptor");
    // The field is private, so reflection makes it readable in order to close the input adaptor
    // from outside.
    input.setAccessible(true);
    ((RunAdaptor)input.get(factory)).close();
    // Both sessions must still answer after the reset, so the factory is expected to keep every
    // session's registration across it.
    assertEquals("a", send(factory, alice, "Echo", "echo", "a", 5000));
    assertEquals("b", send(factory, bob, "Echo", "echo", "b", 5000));
    factory.shutdown();
  }

  @Test
  public void plainLogin() throws Exception
  {
    // The plain form sends the reply port and then the credentials; the answer is just a session
    // id, and the socket stays open for the caller to close.
    ConnectionFactory.LoginReply reply = ConnectionFactory.sendSocketLoginRequest(HOST, s_loginPort, "bob", "letmein", 0);
    assertTrue(s_server.holdsSession(reply.m_sessionStr));
    assertFalse(reply.m_socket.isClosed());
    reply.m_socket.close();
    // For a wrong password the server answers -1, which the plain call is expected to turn into
    // null.
    assertNull(ConnectionFactory.sendSocketLoginRequest(HOST, s_loginPort, "bob", "wrong", 0));
  }

  @Test(timeout = 20000)
  public void shutdownStopsTheServer() throws Exception
  {
    int port = freePort();
    ServerStandIn server = startStandIn(port);
    // After this request, answer returns false in ServerStandIn.run, which calls stop and closes
    // the login socket.
    ConnectionFactory.sendShutdownRequest(HOST, port, -1);
    // Logins may still succeed briefly after the request; the loop retries every 50 until the
    // connect is refused, and the 20000 test timeout ends a hang.
    while (true)
    {
      try
      {
        ConnectionFactory.sendSocketLoginRequest(HOST, port, "bob", "letmein", 0).m_socket.close();
        Thread.sleep(50);
      }
      catch (ConnectionException ce)
      {
        break; // nothing listens any more
      }
    }
  }

  @Test
  public void longServiceAndServerMessages() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    IInteractionSession bob = login(factory, "bob", "letmein");
    // Report/run answers at once with status 1, which is expected to surface as
    // LongServiceException. ServerStandIn sets the group id to the process id plus 1000, so
    // process 3, for example, is in group 1003.
    LongServiceException first = runReport(factory, alice, "one");
    assertEquals(first.getProcessId() + 1000, first.getGroupProcessId());
    assertEquals("alice", first.getProcessUserName());
    assertEquals("Report of 'one' started", first.getAdditionalInfo());
    LongServiceException second = runReport(factory, alice, "two");
    LongServiceException bobs = runReport(factory, bob, "three");

    // The second group's completion; the first stays in the sink
    DataObject[] done = factory.listen(alice.getId(), second.getGroupProcessId(), 5000);
    // The completion message carries the final notification, whose reply is the report text; two
    // has 3 characters.
    INotification notif = new MessageInterpreter(done).getNotification();
    assertEquals(second.getGroupProcessId(), notif.getProcessGroupId());
    assertEquals("Report of 'two': 3 characters", MessageInterpreter.getReply(notif));

    // putBack returns a taken message so that the same array can be listened for again, as the
    // next assert checks by identity.
    factory.putBack(done);
    assertSame(done, factory.listen(alice.getId(), second.getGroupProcessId(), 5000));
    assertNotNull(factory.listen(alice.getId(), first.getGroupProcessId(), 5000));

    // bob's message is neither listened for nor taken by alice
    assertNotNull(factory.listen(bob.getId(), bobs.getGroupProcessId(), 5000));
    factory.putBack(done);
    factory.putBack(new MessageBuilder().addServiceRequest("Echo", "echo", null)); // no session: left alone
    // Of the messages put back, only alice's completion is returned for her; the request without a
    // session is not among them.
    Collection messages = factory.getServerMessages(alice.getId());
    assertEquals(1, messages.size());
    assertSame(done, messages.iterator().next());
    // getServerMessages takes alice's messages away, so a second call finds none.
    assertTrue(factory.getServerMessages(alice.getId()).isEmpty());
    factory.shutdown();
  }

  private static LongServiceException runReport(ConnectionFactory factory, IInteractionSession session, String arg) throws Exception
  {
    try
    {
      // The call must throw; return null follows fail only because the method needs a return on
      // that path.
      send(factory, session, "Report", "run", arg, 5000);
      fail();
      return null;
    }
    catch (LongServiceException lse)
    {
      return lse;
    }
  }

  @Test(timeout = 10000)
  public void listenEndsWhenTheTimeIsUp() throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    IInteractionSession alice = login(factory, "alice", "secret");
    for (int i = 0; i < 20; i++)
    {
      // Each listen with 20 must end with null when no message for group 1 arrives, so twenty
      // calls stay well within the 10000 test timeout.
      assertNull(factory.listen(alice.getId(), 1, 20));
    }
    assertNull(factory.listen(alice.getId(), 1, -1)); // checks once
    factory.shutdown();
  }
}
