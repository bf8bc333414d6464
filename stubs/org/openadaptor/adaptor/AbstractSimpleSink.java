/*
 * Stand-in for openADAPTOR 1.x's AbstractSimpleSink: the component where data objects leave an
 * adaptor.
 */
package org.openadaptor.adaptor;

import org.openadaptor.dataobjects.DataObject;

public abstract class AbstractSimpleSink extends Component
{
  public abstract void processMessage(Message message) throws PipelineException;

  void receive(DataObject[] dobs) throws PipelineException
  {
    processMessage(new Message(dobs));
  }
}
