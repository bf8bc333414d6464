/*
 * Holds two fixed access levels, Guest and Admin; the private constructor means this class makes
 * no other instances.
 */
package com.quarevan.shared.domain.configuration.elements;

/**
 * A named access level of a session.
 */

public class AccessLevel 
{
  public static final AccessLevel GUEST_ACCESS_LEVEL = new AccessLevel("Guest");
  public static final AccessLevel ADMIN_ACCESS_LEVEL = new AccessLevel("Admin");

  private String m_name;

  private AccessLevel(String name)
  {
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }
}
