/*
 * Stand-in for openADAPTOR 1.x's AbstractSimplePipe: a component that transforms the data objects
 * on their way; a null result drops the message.
 */
package org.openadaptor.adaptor;

import org.openadaptor.dataobjects.DataObject;

public abstract class AbstractSimplePipe extends Component
{
  protected abstract DataObject[] transformDataObjects(DataObject[] inDobs) throws PipelineException;

  void receive(DataObject[] dobs) throws PipelineException
  {
    DataObject[] outDobs = transformDataObjects(dobs);
    if (outDobs != null)
    {
      passOn(outDobs);
    }
  }
}
