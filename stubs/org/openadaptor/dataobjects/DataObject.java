/*
 * Stand-in for openADAPTOR 1.x's DataObject, which Maven Central does not serve: a serializable
 * record of a type name and named values, with only what this project calls.
 */
package org.openadaptor.dataobjects;

import java.io.Serializable;
import java.util.HashMap;

public class DataObject implements Serializable
{
  private String m_type;
  private HashMap m_values = new HashMap();

  public DataObject(String type)
  {
    m_type = type;
  }

  public String getType()
  {
    return m_type;
  }

  public Object getAttributeValue(String name)
  {
    return m_values.get(name);
  }

  public void setAttributeValue(String name, Object value)
  {
    m_values.put(name, value);
  }
}
