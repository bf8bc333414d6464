/*
 * Stand-in for openADAPTOR 1.x's Component, which Maven Central does not serve: a named part of
 * an adaptor that takes data objects from the components linked to it and hands its output on.
 */
package org.openadaptor.adaptor;

import java.util.Properties;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

public abstract class Component
{
  private Vector m_links = new Vector();

  /**
   * Called once by RunAdaptor before the components are linked. prefix is "adaptor.component",
   * the start of this component's own properties.
   */
  public void init(String name, Properties props, String prefix, Controller controller) throws IbafException
  {
  }

  void addLink(Component component)
  {
    m_links.add(component);
  }

  /**
   * Takes data objects from a component that links to this one.
   */
  abstract void receive(DataObject[] dobs) throws PipelineException;

  /**
   * Hands data objects on to every linked component, in link order.
   */
  protected void passOn(DataObject[] dobs) throws PipelineException
  {
    for (int i = 0; i < m_links.size(); i++)
    {
      ((Component)m_links.get(i)).receive(dobs);
    }
  }

  /**
   * Releases what init opened. Called by the controller when the adaptor ends.
   */
  public void close()
  {
  }
}
