package com.quarevan.openadaptor;

import org.openadaptor.adaptor.Controller;
import org.openadaptor.adaptor.RunAdaptor;

/**
 * Controller of an adaptor with one Callback source, such as the UI input adaptor: the source
 * sends only when its owner calls it, so nothing is started. The adaptor and its JMS sink stay
 * open until terminate() and are closed then.
 */

public class SingleSourceCtrler extends Controller 
{
  public void run(RunAdaptor adaptor)
  {
    awaitTermination();
    adaptor.close();
  }
}
