/*
 * Stand-in for openADAPTOR 1.x's RunAdaptor, which Maven Central does not serve: builds an
 * adaptor's components from its properties and runs it under its controller.
 *   <name>.ComponentN.Name     the components, N = 1, 2, ...
 *   <name>.<C>.ClassName       the class of component C
 *   <name>.<C>.LinkToN         the components that C hands its output to
 *   <name>.ControllerClassName the controller (Controller when absent)
 */
package org.openadaptor.adaptor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

public class RunAdaptor implements Runnable
{
  private String m_name;
  private Controller m_controller;
  private LinkedHashMap m_components = new LinkedHashMap(); // name (String) -> Component

  public RunAdaptor(String name, Properties props) throws IbafException
  {
    m_name = name;
    m_controller = (Controller)newInstance(props.getProperty(name + ".ControllerClassName",
                                                             Controller.class.getName()));
    for (int n = 1; props.getProperty(name + ".Component" + n + ".Name") != null; n++)
    {
      String componentName = props.getProperty(name + ".Component" + n + ".Name");
      Component component = (Component)newInstance(props.getProperty(name + "." + componentName + ".ClassName"));
      component.init(componentName, props, name + "." + componentName, m_controller);
      m_components.put(componentName, component);
    }
    Iterator iter = m_components.keySet().iterator();
    while (iter.hasNext())
    {
      String componentName = (String)iter.next();
      String prefix = name + "." + componentName + ".LinkTo";
      for (int n = 1; props.getProperty(prefix + n) != null; n++)
      {
        getComponentByName(componentName).addLink(getComponentByName(props.getProperty(prefix + n)));
      }
    }
  }

  private static Object newInstance(String className) throws IbafException
  {
    try
    {
      return Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new IbafException("Cannot create " + className + ": " + e);
    }
  }

  public String getName()
  {
    return m_name;
  }

  public Controller getController()
  {
    return m_controller;
  }

  public Component getComponentByName(String name) throws IbafException
  {
    Component component = (Component)m_components.get(name);
    if (component == null)
    {
      throw new IbafException("No component " + name + " in adaptor " + m_name);
    }
    return component;
  }

  /**
   * Runs the adaptor under its controller until the controller is terminated.
   */
  public void run()
  {
    m_controller.run(this);
  }

  void startSources() throws IbafException
  {
    Iterator iter = m_components.values().iterator();
    while (iter.hasNext())
    {
      Object component = iter.next();
      if (component instanceof AbstractSimpleSource && !((AbstractSimpleSource)component).isCallback())
      {
        ((AbstractSimpleSource)component).start();
      }
    }
  }

  /**
   * Closes every component. Called by the controller when the adaptor ends.
   */
  public void close()
  {
    Iterator iter = m_components.values().iterator();
    while (iter.hasNext())
    {
      ((Component)iter.next()).close();
    }
  }
}
