/*
 * Stand-in for openADAPTOR 1.x's AbstractSimpleSource: the component that brings data objects
 * into an adaptor. A "Callback" source sends only when its owner calls sourceProcess; any other
 * source is started by the controller and sends what it receives.
 */
package org.openadaptor.adaptor;

import org.openadaptor.dataobjects.DataObject;

public abstract class AbstractSimpleSource extends Component
{
  private String m_sourceType;

  public void setSourceType(String sourceType)
  {
    m_sourceType = sourceType;
  }

  boolean isCallback()
  {
    return "Callback".equals(m_sourceType);
  }

  /**
   * Starts a listening source. Called by the controller for every source that is not a callback.
   */
  public void start() throws IbafException
  {
  }

  /**
   * Passes the data objects down the links.
   * @return false when a component on the way failed
   */
  public boolean sourceProcess(DataObject[] dobs)
  {
    try
    {
      passOn(dobs);
      return true;
    }
    catch (PipelineException pe)
    {
      System.err.println("Pipeline failed: " + pe.getMessage());
      return false;
    }
  }

  void receive(DataObject[] dobs) throws PipelineException
  {
    throw new PipelineException("A source takes no input");
  }
}
