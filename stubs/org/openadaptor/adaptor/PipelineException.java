/*
 * Stand-in for openADAPTOR 1.x's PipelineException: a component failed to process a message.
 */
package org.openadaptor.adaptor;

public class PipelineException extends IbafException
{
  public PipelineException(String msg)
  {
    super(msg);
  }
}
