/*
 * Stand-in for the configuration framework's plug-in base class, which no registry serves. It holds
 * only what DbcaCfgPlugIn needs: the constructor it calls, the logger it writes to, and the calls
 * the framework makes on a plug-in. The logger is named after the plug-in's class.
 */
package oracle.sysman.emCfg.common;

import java.util.logging.Logger;

public abstract class CfmInternalPlugIn
{
  protected Logger plugInLogger;

  public CfmInternalPlugIn(IInternalPlugInContext context)
  {
    this.plugInLogger = Logger.getLogger(getClass().getName());
  }

  public abstract boolean invoke(String actionID, int stepIndex, int microIndex, String[] args)
  throws Exception;

  public abstract int getWeight();

  public abstract void abort();
}
