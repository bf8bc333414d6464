package com.quarevan.shared.domain.configuration;

/**
 * A user of the configuration tool, with the numeric access control level of the user.
 */

public class ConfigToolUser 
{
  private int m_acl;

  public ConfigToolUser(int acl)
  {
    m_acl = acl;
  }

  public int getAcl()
  {
    return m_acl;
  }
}
