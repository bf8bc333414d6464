package com.quarevan.connectionserver.iopipes;

import java.util.Collection;
import java.util.Vector;

import org.openadaptor.adaptor.AbstractSimpleSink;
import org.openadaptor.adaptor.Message;
import org.openadaptor.adaptor.PipelineException;
import org.openadaptor.dataobjects.DataObject;

/**
 * A sink that collects incoming messages in a Collection.
 */

public class CollectionSink extends AbstractSimpleSink 
{
  /**
   * Each element is one whole message array, not its separate data objects. The Vector is also the
   * monitor that waiting threads are woken on.
   */
  private Collection m_messages = new Vector();

  public CollectionSink() {
    super();
  }

  public Collection getMessages() {
    return m_messages;
  }

  /**
   * Processes an openADAPTOR Message data object. Called by the component calling this component. The processMessage 
   * method in turn calls the putMessage(DataObject[]) method which does the actual work.
   * @param oaMessage Message: The incoming message to be processed
   */
  public void processMessage(Message oaMessage) throws PipelineException {
    DataObject[] message = oaMessage.peekDataObjects();
    putMessage(message);
  }

  /**
   * Processes an incoming message by storing it in the Collection.
   * @param message DataObject[]: The message
   */
  public void putMessage(DataObject[] message) 
  {
    // Locking the collection itself pairs with notifyAll, so a thread waiting on it wakes after
    // each added message.
    synchronized (m_messages) 
    {
      m_messages.add(message);
      m_messages.notifyAll();
    }
  }
}
