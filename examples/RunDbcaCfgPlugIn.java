/*
 * Does the framework's part: creates the plug-in with a context, invokes it with this program's
 * arguments, prints what invoke returned and the plug-in's weight, and exits 0 on true, 1 on false.
 * Run after the build: java -cp target/classes examples/RunDbcaCfgPlugIn.java COMMAND ARGS...
 */
import oracle.assistants.server.DbcaCfgPlugIn;
import oracle.sysman.emCfg.common.IInternalPlugInContext;

public class RunDbcaCfgPlugIn
{
  public static void main(String[] args) throws Exception
  {
    DbcaCfgPlugIn plugIn = new DbcaCfgPlugIn(new IInternalPlugInContext() {});
    boolean result = plugIn.invoke("dbca", 0, 0, args);
    System.out.println("invoke returned " + result + ", weight " + plugIn.getWeight());
    System.exit(result ? 0 : 1);
  }
}
