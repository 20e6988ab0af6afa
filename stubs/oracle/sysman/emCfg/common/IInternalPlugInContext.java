/*
 * Stand-in for the configuration framework's plug-in context, which no registry serves. The
 * framework hands one to each plug-in it creates; DbcaCfgPlugIn calls nothing on it, so it has no
 * members.
 */
package oracle.sysman.emCfg.common;

public interface IInternalPlugInContext
{
}
