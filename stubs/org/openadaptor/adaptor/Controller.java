/*
 * Stand-in for openADAPTOR 1.x's Controller: runs an adaptor until terminate() is called. This
 * default one starts the adaptor's listening sources, then holds the adaptor open.
 */
package org.openadaptor.adaptor;

public class Controller
{
  private boolean m_terminated = false;

  /**
   * Called by RunAdaptor.run on the adaptor's own thread; returns once the adaptor is closed.
   */
  public void run(RunAdaptor adaptor)
  {
    try
    {
      adaptor.startSources();
      awaitTermination();
    }
    catch (IbafException ie)
    {
      System.err.println("Adaptor " + adaptor.getName() + " failed to start: " + ie.getMessage());
    }
    adaptor.close();
  }

  protected synchronized void awaitTermination()
  {
    try
    {
      while (!m_terminated)
      {
        wait();
      }
    }
    catch (InterruptedException ie)
    {
      // Ends the adaptor the same way as terminate
    }
  }

  /**
   * Ends the adaptor. Called before run, it makes run close the adaptor at once.
   */
  public synchronized void terminate()
  {
    m_terminated = true;
    notifyAll();
  }
}
