/*
 * Launches an external command built from the plug-in's arguments and answers its password prompts
 * over stdin. The constructor fills an ordered map of six password flags, each paired with a regex
 * for the prompt that asks for it. parseArgs must run first: it moves each flag's value into that
 * map and joins the remaining arguments into the command. invoke then reads the child's output
 * line by line, classifies each line with isPasswordPrompt, writes the next supplied password, and
 * reports success only when the child exits with status zero.
 */
package oracle.assistants.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import oracle.sysman.emCfg.common.CfmInternalPlugIn;
import oracle.sysman.emCfg.common.IInternalPlugInContext;

/**
 * DbcaCfgPlugIn is responsible for running dbca and setting passwords.
 */
public class DbcaCfgPlugIn extends CfmInternalPlugIn
{
  /*
   * Inner class designed to hold the sortKey,key pairs for passwords
   */
  private class PasswordKey implements Comparable<PasswordKey>
  {
    /**
     * Insertion position, 1 to 6, which alone fixes the map's order; compareTo ignores the name.
     */
    private int sortKey;
    /**
     * Flag name, matched exactly and case-sensitively against trimmed arguments and returned by
     * isPasswordPrompt.
     */
    private String key;

    public PasswordKey(int sortKey, String key)
    {
      this.sortKey = sortKey;
      this.key = key;
    }

    public int getSortKey()
    {
      return this.sortKey;
    }

    public String getKey()
    {
      return this.key;
    }

    /*
     * Method to implement the Comparable interface (used by the TreeMap when
     * ordering items in the map).  Compares keys based on each key's sortKey
     * value.
     */
    public int compareTo(PasswordKey key)
    {
      // Subtraction cannot overflow because the sort keys are only 1 to 6.
      return this.sortKey - key.getSortKey();
    }

    /*
     * Compares the key name with the string form of the given object.
     */
    public boolean equals(Object o)
    { 
      // Compares by name, so isPasswordPrompt can test a key against a plain flag string such as
      // "-sysPassword".
      return (this.key.equals(o.toString()));
    }

    public String toString()
    {
      return key;
    }

  }

  /*
   * Inner class designed to hold the regex,value pairing for a password
   */
  private class PasswordElement
  {
    /**
     * Stays null until parseArgs finds the flag; invoke skips entries that are still null.
     */
    private String value = null;
    private String regex;

    public PasswordElement(String regex)
    {
      this.regex = regex;
    }

    public String getRegex()
    { 
      return this.regex;
    }

    public void setValue(String value)
    {
      this.value = value;
    }

    public String getValue()
    {
      return this.value;
    }

    public boolean equals(Object o)
    {
      return (this.value.equals(o.toString()));
    }

    public String toString()
    {
      return this.value;
    }

  }

  /*
   * TreeMap whose lookups match keys by their key name
   * (string form) rather than by sort order.
   */
  private class PasswordTreeMap extends TreeMap<PasswordKey, PasswordElement>
  {
    static final long serialVersionUID = 0 ;
 
    public PasswordTreeMap()
    {
      super();
    }

    /*
     * Returns true if any key's name equals the string form
     * of the given object.
     */
    public boolean containsKey(Object o)
    {
      // The tree is ordered by sortKey, so a bare flag string cannot be located through that
      // ordering; a linear scan over the six names is used instead.
      Set<PasswordKey> pwKeys = keySet();
      Iterator<PasswordKey> pwIter = pwKeys.iterator();
      PasswordKey pwKey = null;

      while (pwIter.hasNext())
      {
        pwKey = pwIter.next();
        if (pwKey.toString().equals(o.toString()))
        {
          return true;
        }
      }
      return false;
    }

    /*
     * Returns the element whose key name equals the string form
     * of the given object, or null if there is none.
     */ 
    public PasswordElement get(Object o)
    {
      Set<PasswordKey> pwKeys = keySet();
      Iterator<PasswordKey> pwIter = pwKeys.iterator();
      PasswordKey pwKey = null;

      while (pwIter.hasNext())
      {
        pwKey = pwIter.next();
        if (pwKey.toString().equals(o.toString()))
	{
          // Re-lookup with the real key object, which the tree's ordering can place.
          return super.get(pwKey);
	}
      }
      return null;
    }
  }

  private static int weight = 1;
  private static final int passCount = 6;

  private Map<PasswordKey, PasswordElement> passwords;


  public DbcaCfgPlugIn(IInternalPlugInContext context)
  {
    super(context);

    // Pre-incremented below, so the keys get sort values 1 through 6 in insertion order.
    int pwIx = 0;
  
    // The map is ordered by sortKey, i.e. the order in which the passwords
    // are inserted below.
    this.passwords = new PasswordTreeMap();

    //NOTE: the keys must match both the -<flag> from the passed command
    //and the regular expression applied to the output from dbca when looking for a prompt for that password.
    this.passwords.put(new PasswordKey(++pwIx, "-sysPassword"), new PasswordElement(".*\\s+SYS\\s+.*"));
    this.passwords.put(new PasswordKey(++pwIx, "-systemPassword"), new PasswordElement(".*\\s+SYSTEM\\s+.*"));
    this.passwords.put(new PasswordKey(++pwIx, "-dbsnmpPassword"), new PasswordElement(".*\\s+DBSNMP\\s+.*"));
    this.passwords.put(new PasswordKey(++pwIx, "-sysmanPassword"), new PasswordElement(".*\\s+SYSMAN\\s+.*"));     
    this.passwords.put(new PasswordKey(++pwIx, "-hostUserPassword"), new PasswordElement(".*\\s+OS\\s+.*")); 
    this.passwords.put(new PasswordKey(++pwIx, "-asmSysPassword"), new PasswordElement(".*\\s+ASM\\s+.*"));  

  }

  /**
   * Returns false on bad arguments or a non-zero exit status, and rethrows any failure from
   * starting or talking to the process after logging it.
   */
  public boolean invoke(String actionID, int stepIndex, int microIndex, String[] args)
  throws Exception
  {
    plugInLogger.info("DbcaCfgPlugIn: Version 1.3.0.0");

    Runtime rt = Runtime.getRuntime();
    Process dbca = null;
    // dbca stdin from CfgPlugIn
    OutputStream dbcaOs = null;
    OutputStreamWriter dbcaOsw = null;
    BufferedWriter dbcaBw = null; 

    // dbca stdout to CfgPlugIn
    InputStream dbcaIs = null;
    InputStreamReader dbcaIsr = null;
    BufferedReader dbcaBr = null;

    String line = "";
    // Null here means a password flag was the last argument.
    String cmdString = this.parseArgs(args); // this will also load the passwords table

    Set<PasswordKey> pwKeys = passwords.keySet();
    // Created once and shared by every output line, so each password is written at most once and
    // in map order.
    Iterator<PasswordKey> iter = pwKeys.iterator();

    if ((cmdString != null && cmdString.length() != 0))
    {

      plugInLogger.info("DbcaCfgPlugIn: ... " + cmdString);

      try
      {
        // The command is split on whitespace, so arguments that contain spaces do not stay intact.
        dbca = rt.exec(cmdString);

        // dbca stderr is read and dropped on its own thread, so a full pipe cannot block the child.
        InputStream dbcaEs = dbca.getErrorStream();
        new Thread(() ->
        {
          try
          {
            dbcaEs.transferTo(OutputStream.nullOutputStream());
          }
          catch (IOException e)
          {
            // The stream was closed with the process.
          }
        }).start();

        // dbca stdout to CfgPlugIn
        dbcaIs = dbca.getInputStream();
        dbcaIsr = new InputStreamReader(dbcaIs);
        dbcaBr = new BufferedReader(dbcaIsr);

        // dbca stdin from CfgPlugIn
        dbcaOs = dbca.getOutputStream();
        dbcaOsw = new OutputStreamWriter(dbcaOs);
        dbcaBw = new BufferedWriter(dbcaOsw); 

        String expectedFlag = "";
        PasswordKey pwKey = null;

        // Ends when the child closes its stdout, normally at exit.
        while ((line = dbcaBr.readLine()) != null)
        {
          plugInLogger.info("DbcaCfgPlugIn: ... read: " + line);

          // Gives "--UNKNOWN" when no prompt regex matches the line.
          expectedFlag = isPasswordPrompt(line); // returns which password we're expecting

          // For each line read, write the next password that has a value
          // (the iterator carries over between lines) and warn if the
          // prompt just read doesn't match it.
          while (iter.hasNext())
          {
            pwKey = iter.next();
            //gather the password values
            String password = passwords.get(pwKey).getValue();

            if (password != null)
            {
              plugInLogger.info("DbcaCfgPlugIn: ... write: " + pwKey.getKey());
              // Only the flag name is logged, never the value; the newline ends the child's input
              // line.
              dbcaBw.write(password, 0, password.length());
              dbcaBw.write("\n");

              // Flushing is needed because the child is blocked waiting for this input.
              dbcaBw.flush();

              // check the prompt just read to make sure it matches the password sent
              if (!pwKey.getKey().equals(expectedFlag))
              {
                if (expectedFlag.equals("--UNKNOWN"))
                {
                  plugInLogger.warning("DbcaCfgPlugIn: ... WARNING - unrecognized prompt (see read vs write)\n");
                  break;
                }
                else
                {
                  plugInLogger.warning("DbcaCfgPlugIn: ... WARNING - possible passwords out of order (see read vs write)\n");
                }
              }

              break;
            }
          }
        }

        // Blocks until the child exits, so exitValue below cannot fail.
        dbca.waitFor();
      }
      catch (Exception e)
      {
        plugInLogger.severe("DbcaCfgPlugIn: ... Exception: " + e.toString());
        throw e;
      }
      finally
      {
        // Ends the child if it still runs and closes its streams.
        if (dbca != null)
        {
          dbca.destroy();
        }
      }

      plugInLogger.info("DbcaCfgPlugIn: ... dbca's exit value = " + dbca.exitValue());

      if (dbca.exitValue() != 0)
      {
        return false;
      }
    }
    else
    {
      plugInLogger.severe("DbcaCfgPlugIn: ... command argument error(s)");
      return false;
    }

    return true;
  }


  /*
   * Builds the command string and loads password values given
   * after their password flags into the passwords map.
   */
  private String parseArgs(String[] args)
  {
    StringBuilder cmdBuilder = new StringBuilder("");

    for (int argIndex = 0; argIndex < args.length; argIndex++)
    {
      // Trimming both flags and values means leading or trailing spaces in a password are lost.
      String arg = args[argIndex].trim();
      // if arg is a password field, then it must be followed by the password value
      if (passwords.containsKey(arg))
      {
        if ((argIndex + 1) < args.length)
        {
          // Skips past the value so it is not also treated as a flag or a command word.
          ++argIndex;
          String password = args[argIndex].trim();
          passwords.get(arg).setValue(password);
          plugInLogger.info("DbcaCfgPlugIn: ... setting password for " + arg);
        }
        else
        {
          plugInLogger.severe("DbcaCfgPlugIn: ... end of arguments - password value expected for " + arg);
          return null;
        }
      }
      else
      {
        // Example: {"dbca", "-silent", "-sysPassword", "x"} yields "dbca -silent", and the SYS
        // entry gets "x".
        cmdBuilder.append( arg + ' ');
      }
    }

    return cmdBuilder.toString().trim();
  }

  /*
   * Returns the password flag whose prompt regex matches the given line,
   * or "--UNKNOWN" if none does.
   */
  private String isPasswordPrompt(String prompt)
  {

    Set<PasswordKey> pwKeys = passwords.keySet();
    Iterator<PasswordKey> iter = pwKeys.iterator();
    PasswordKey pwKey = null;
    PasswordElement pwElement = null;

    
    while (iter.hasNext())
    {
      // Keys come in sortKey order, so "-sysPassword" is visited first.
      pwKey = iter.next();

      //NOTE: this depends on the "-sysPassword" key coming before "-asmSysPassword"
      //in the map's order, so the ASM pattern is tried before the SYS one.
      if ( pwKey.equals("-sysPassword") && 
           Pattern.matches(passwords.get("-asmSysPassword").getRegex(), prompt) )
      {
          return "-asmSysPassword";
      }

       
      // Pattern.matches must cover the whole line, hence the leading and trailing ".*" in each
      // regex; a match needs whitespace on both sides of the word.
      if ( Pattern.matches(passwords.get(pwKey).getRegex(), prompt) )
      {
          return pwKey.getKey();
      }
    }

    return "--UNKNOWN";
  }

  public int getWeight()
  { 
    // Always 1, because nothing in this class assigns weight.
    return weight;
  }

  public void abort()
  {
  }

}
