/*
 * Stand-in for openADAPTOR 1.x's IbafException: the checked exception of the adaptor framework.
 */
package org.openadaptor.adaptor;

public class IbafException extends Exception
{
  public IbafException(String msg)
  {
    super(msg);
  }
}
