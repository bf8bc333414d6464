/*
 * Tests RequestReplyManager directly: the request id counters of each session, and delivery of
 * replies only to requests that are still waiting. The static reply helper builds a reply message
 * with a given session id and request id, and PipesTest uses it too.
 */
package com.quarevan.connectionserver.server;

import static org.junit.Assert.*;

import com.quarevan.shared.domain.operation.Notification;
import com.quarevan.shared.message.MessageBuilder;
import com.quarevan.shared.message.MessageInterpreterServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.openadaptor.dataobjects.DataObject;

public class RequestReplyManagerTest 
{
  public static DataObject[] reply(String sessionId, int requestId) throws Exception
  {
    // The notification has status 0 and result r; the ids set through MessageInterpreterServer are
    // written into the array's header.
    DataObject[] reply = new MessageBuilder().addNotification(new Notification(1, 0, null, "r"));
    MessageInterpreterServer mis = new MessageInterpreterServer(reply);
    mis.setSessionId(sessionId);
    mis.setRequestId(requestId);
    return reply;
  }

  @Test
  public void requestIdsPerSession() throws Exception
  {
    RequestReplyManager mgr = new RequestReplyManager();
    assertFalse(mgr.hasOpenSessions());
    mgr.openSession("a");
    mgr.openSession("b");
    // Ids count from 1, separately for each session.
    assertEquals(1, mgr.generateRequestId("a"));
    assertEquals(2, mgr.generateRequestId("a"));
    assertEquals(1, mgr.generateRequestId("b"));

    Field sessions = RequestReplyManager.class.getDeclaredField("m_sessions");
    sessions.setAccessible(true);
    ((Map)sessions.get(mgr)).put("b", Integer.MAX_VALUE);
    assertEquals(0, mgr.generateRequestId("b"));

    mgr.closeSession("a");
    try
    {
      mgr.generateRequestId("a");
      fail();
    }
    catch (InvalidSessionException ise) {}
    try
    {
      mgr.closeSession("a");
      fail();
    }
    catch (InvalidSessionException ise) {}
    // Session b stays open after session a is closed.
    assertTrue(mgr.hasOpenSessions());
  }

  @Test
  public void deliversOnlyPendingReplies() throws Exception
  {
    RequestReplyManager mgr = new RequestReplyManager();
    mgr.openSession("a");
    int late = mgr.generateRequestId("a");
    assertNull(mgr.getReply("a", late, 50)); // times out, no longer pending
    // The timed-out id is no longer awaited, so delivering its reply is refused with false.
    assertFalse(mgr.deliverReply(reply("a", late)));

    int id = mgr.generateRequestId("a");
    DataObject[] reply = reply("a", id);
    // The reply is delivered about 100 after getReply starts waiting, so getReply must block until
    // then and return the very same array.
    new Thread(() -> {
      try
      {
        Thread.sleep(100);
        mgr.deliverReply(reply);
      }
      catch (InterruptedException ie) {}
    }).start();
    assertSame(reply, mgr.getReply("a", id, 5000));
  }
}
