/*
 * Logs in with the command-line host, port, user, password and domain, prints the session's
 * details, sends one Echo request and releases the connection. sendMessage finds the session only
 * by its id, so the request and the release must go through the same factory that made the login.
 */
package com.quarevan.example;

import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.message.MessageBuilder;

/**
 * The caller's part: logs in, prints the session, sends one echo request, prints the reply and
 * releases the connection.
 * Usage: EchoExample host loginPort user password domain
 */

public class EchoExample 
{
  public static void main(String[] args) throws Exception
  {
    ConnectionFactory factory = new ConnectionFactory();
    // args[1] must parse as an int, or parseInt throws NumberFormatException before any connection
    // is tried; args[4] is the domain.
    IInteractionSession session = factory.createLocalSocketConnection(args[0], Integer.parseInt(args[1]), "default",
                                                                      args[2], args[3], false, args[4],
                                                                      null, null, 0, false);
    System.out.println("Session " + session.getId() + ": user " + session.getLoginName() + 
                       ", domain " + session.getDomainName() + ", access level " + session.getAccessLevel() + 
                       ", locale " + session.getLocale() + ", time zone " + session.getTimezone() + 
                       ", timeout " + session.getTimeout());

    // The builder returns the header and the request as one array; 5000 is the time-out handed to
    // sendMessage.
    Object reply = factory.sendMessage(session.getId(), 
                                       new MessageBuilder().addServiceRequest("Echo", "echo", new Object[] {"Hello", "server"}), 
                                       5000);
    System.out.println("Echo reply: " + reply);

    factory.releaseConnection(session);
  }
}
