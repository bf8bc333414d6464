/*
 * Tests the two connection-layer pipes with hand-built messages. SessionFilterPipe is expected to
 * pass a reply only for a session it has registered. RequestReplyPipe is expected to hand a reply
 * to its RequestReplyManager when that manager awaits it, and to pass everything else on.
 */
package com.quarevan.connectionserver.iopipes;

import static org.junit.Assert.*;
import static com.quarevan.connectionserver.server.RequestReplyManagerTest.reply;

import com.quarevan.connectionserver.server.RequestReplyManager;
import com.quarevan.shared.message.MessageBuilder;

import org.junit.Test;
import org.openadaptor.dataobjects.DataObject;

public class PipesTest 
{
  /**
   * Its only object is not a header, so MessageInterpreter refuses it, and both pipes are expected
   * to drop it as null.
   */
  private static final DataObject[] NOT_A_MESSAGE = {new DataObject("Other")};

  @Test
  public void sessionFilterPassesRegisteredSessionsOnly() throws Exception
  {
    SessionFilterPipe sfp = new SessionFilterPipe();
    DataObject[] a = reply("a", 1);
    assertNull(sfp.transformDataObjects(a));
    sfp.addSessionId("a");
    // Registering the same id twice is expected to need two removals, as the asserts below show.
    sfp.addSessionId("a");
    assertSame(a, sfp.transformDataObjects(a));
    assertNull(sfp.transformDataObjects(reply("b", 1)));
    assertNull(sfp.transformDataObjects(NOT_A_MESSAGE));
    assertTrue(sfp.removeSessionId("a"));
    assertSame(a, sfp.transformDataObjects(a)); // added twice
    sfp.removeSessionId("a");
    assertNull(sfp.transformDataObjects(a));
  }

  @Test
  public void requestReplyPipeDeliversPendingReplies() throws Exception
  {
    RequestReplyPipe rrp = new RequestReplyPipe();
    DataObject[] request = new MessageBuilder().addServiceRequest("Echo", "echo", null);
    DataObject[] unsolicited = reply("a", -1);
    assertSame(unsolicited, rrp.transformDataObjects(unsolicited)); // no manager yet

    RequestReplyManager mgr = new RequestReplyManager();
    rrp.setRequestReplyManager(mgr);
    mgr.openSession("a");
    int id = mgr.generateRequestId("a");
    assertSame(request, rrp.transformDataObjects(request));
    assertSame(unsolicited, rrp.transformDataObjects(unsolicited));
    DataObject[] other = reply("a", id + 1);
    assertSame(other, rrp.transformDataObjects(other));
    assertNull(rrp.transformDataObjects(NOT_A_MESSAGE));

    DataObject[] mine = reply("a", id);
    // The request id matches the one that generateRequestId made pending, so the pipe consumes the
    // reply, and getReply hands it back even with a time-out of 0.
    assertNull(rrp.transformDataObjects(mine));
    assertSame(mine, mgr.getReply("a", id, 0));
  }
}
