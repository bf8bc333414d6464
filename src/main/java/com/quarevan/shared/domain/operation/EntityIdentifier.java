package com.quarevan.shared.domain.operation;

/**
 * Identifies an entity of a domain by its id, or by its alias.
 */

public class EntityIdentifier 
{
  private long m_id = -1;
  private String m_name;
  private String m_alias;
  private String m_domain;

  public EntityIdentifier(String name, String alias, String domain)
  {
    m_name = name;
    m_alias = alias;
    m_domain = domain;
  }

  public EntityIdentifier(long id, String name, String domain)
  {
    m_id = id;
    m_name = name;
    m_domain = domain;
  }
}
