/*
 * Tests DbcaCfgPlugIn by creating and invoking it as the framework would, with a command and its
 * options as the arguments. Its log output is captured by attaching a handler to the plug-in's
 * logger before each test and detaching it after. Helpers then read that output: the text after
 * the last "read" message and whether some warning appeared. The tests cover answering password
 * prompts, heavy stderr output, prompts matched to the wrong options, false results, and a command
 * that cannot start.
 */
package oracle.assistants.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.sysman.emCfg.common.IInternalPlugInContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Creates and invokes the plug-in as examples/RunDbcaCfgPlugIn.java does, with stubs/dbca as the
 * command, and reads what it logs through its logger.
 */
class DbcaCfgPlugInTest
{
  /**
   * Prefix that lastLineRead looks for; only the text after it is compared in assertions.
   */
  private static final String READ = "DbcaCfgPlugIn: ... read: ";

  /**
   * Logger.getLogger returns the same logger for the same name, and the base class names it after
   * the plug-in's class, so this handler sees the plug-in's records.
   */
  private final Logger plugInLogger = Logger.getLogger(DbcaCfgPlugIn.class.getName());
  private final List<LogRecord> log = new ArrayList<>();
  private final Handler handler = new Handler()
  {
    public void publish(LogRecord record)
    {
      log.add(record);
    }

    public void flush()
    {
    }

    public void close()
    {
    }
  };

  @BeforeEach
  void listen()
  {
    plugInLogger.addHandler(handler);
  }

  /**
   * The logger is shared across tests, so without removal handlers would pile up and records would
   * be added to older lists.
   */
  @AfterEach
  void stopListening()
  {
    plugInLogger.removeHandler(handler);
  }

  private boolean invoke(String... args) throws Exception
  {
    // Uses the same action ID and zero step and micro indexes as the example runner.
    return new DbcaCfgPlugIn(new IInternalPlugInContext() {}).invoke("dbca", 0, 0, args);
  }

  /**
   * Returns null when no message starts with READ.
   */
  private String lastLineRead()
  {
    String last = null;
    for (LogRecord record : log)
    {
      if (record.getMessage().startsWith(READ))
      {
        last = record.getMessage().substring(READ.length());
      }
    }
    return last;
  }

  private boolean warned(String text)
  {
    return log.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().contains(text));
  }

  @Test
  void runsDbcaAnsweringItsPasswordPrompts(@TempDir Path dir) throws Exception
  {
    assertTrue(invoke("stubs/dbca", "-silent", "-createDatabase",
                      "-sysPassword", " s1 ", "-systemPassword", "s2"));
    // The value " s1 " is reported as "s1", so surrounding spaces are trimmed before the prompt is
    // answered.
    assertEquals("Passwords read: SYS=\"s1\" SYSTEM=\"s2\"", lastLineRead());

    // More on stderr than a pipe holds must not block the run.
    Path noisyDbca = Files.writeString(dir.resolve("noisy-dbca"),
                                       "head -c 200000 /dev/zero >&2\nexec stubs/dbca \"$@\"\n");
    // Clearing keeps lastLineRead and the warning checks limited to the second run.
    log.clear();
    // If stderr is not drained, the child can block on a full pipe; the preemptive timeout fails
    // the test after 30 seconds instead of hanging.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
      assertTrue(invoke("sh", noisyDbca.toString(), "-sysPassword", "s1", "-systemPassword", "s2")));
    assertEquals("Passwords read: SYS=\"s1\" SYSTEM=\"s2\"", lastLineRead());
  }

  @Test
  void matchesPromptsToPasswords() throws Exception
  {
    assertTrue(invoke("stubs/dbca", "-silent", "-createDatabase", "-storageType", "ASM",
                      "-sysPassword", "s1", "-systemPassword", "s2", "-asmSysPassword", "a3"));
    assertEquals("Passwords read: SYS=\"s1\" SYSTEM=\"s2\" ASM SYS=\"a3\"", lastLineRead());
    assertFalse(log.stream().anyMatch(r -> r.getLevel() == Level.WARNING));

    log.clear();
    assertTrue(invoke("stubs/dbca", "-silent", "-createDatabase",
                      "-sysPassword", "s1", "-dbsnmpPassword", "d3"));
    assertEquals("Passwords read: SYS=\"s1\" SYSTEM=\"d3\"", lastLineRead());
    assertTrue(warned("possible passwords out of order"));
  }

  @Test
  void reportsFalseOnArgumentErrorsAndNonZeroExit() throws Exception
  {
    assertFalse(invoke("stubs/dbca", "-silent", "-sysPassword"));
    assertFalse(invoke("-sysPassword", "s1", "-systemPassword", "s2"));
    assertFalse(invoke("false"));
  }

  @Test
  void rethrowsAFailureToStartTheCommand()
  {
    // A failure to start the process propagates as IOException instead of being reported as false.
    assertThrows(IOException.class, () -> invoke("stubs/no-such-command", "-silent"));
  }
}
