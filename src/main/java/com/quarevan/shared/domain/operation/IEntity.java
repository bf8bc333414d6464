package com.quarevan.shared.domain.operation;

/**
 * A business entity, such as the object that a session works on.
 */

public interface IEntity 
{
  public String getName();
}
