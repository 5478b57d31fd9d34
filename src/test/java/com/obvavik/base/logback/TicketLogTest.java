/*
 * Points the logback setup at a temporary folder, logs XLoggable messages through an
 * XLoggerAdaptor, then reads the day's entries back with LogEntries. TicketLog then filters those
 * entries by ticket, group and level. The logs property must be set before XLogConfigurator.reload
 * so that the reloaded configuration writes under the temporary folder. Afterwards the property is
 * cleared and the default configuration is reloaded.
 */
package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.List;

import ch.qos.logback.classic.LoggerContext;
import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class TicketLogTest {

  @TempDir
  static Path logs;

  static final class TestLogger extends XLoggerAdaptor {
    TestLogger() {
      super("Test");
    }
  }

  /**
   * A loggable message with a fixed user and group ID 7, so a TicketLog for group 7 can match it
   * and one for group 8 cannot.
   */
  record Msg(String ticket, TYPE type, String text) implements XLoggable {
    @Override public String getTicket() { return this.ticket; }
    @Override public @Nullable String getUser() { return "jo"; }
    @Override public @Nullable String getTitle() { return "Job " + this.ticket; }
    @Override public @Nullable TYPE getType() { return this.type; }
    @Override public @Nullable Long getGroupID() { return 7L; }
    @Override public void toXMLLog(Appendable xml) throws IOException { xml.append("<text>").append(this.text).append("</text>"); }
  }

  @BeforeAll
  static void configure() {
    ((LoggerContext) LoggerFactory.getILoggerFactory()).putProperty(XLogConfigurator.LOGS_PROPERTY, logs.toString());
    // reload reports whether the named configuration loaded. Without it, nothing would be written
    // to read back.
    assertTrue(XLogConfigurator.reload("logback-obvavik.xml"));
  }

  @AfterAll
  static void restore() {
    ((LoggerContext) LoggerFactory.getILoggerFactory()).putProperty(XLogConfigurator.LOGS_PROPERTY, "");
    XLogConfigurator.reload("logback.xml");
  }

  @Test
  void readsTheDailyLogBack() throws Exception {
    TestLogger logger = new TestLogger();
    logger.info(new Msg("t1", XLoggable.TYPE.START, "started"));
    logger.info(new Msg("t2", XLoggable.TYPE.START, "other"));
    logger.warn(new Msg("t1", XLoggable.TYPE.END, "done"));
    // All three messages are in today's log in logging order, each carrying its ticket attribute
    // and its own XML text.
    List<String> day = LogEntries.read(logger, LocalDate.now());
    assertEquals(3, day.size());
    assertTrue(day.getFirst().contains("ticket=\"t1\"") && day.getFirst().contains("<text>started</text>"), day.getFirst());
    TicketLog log = new TicketLog(logger, "t1", 7L, "acme");
    // Two entries carry ticket t1. Excluding INFO then leaves only the WARN end message.
    assertEquals(2, log.entries().size());
    log.addExcludeType("INFO");
    assertEquals(1, log.entries().size());
    assertEquals("WARN", LogEntries.attribute(log.entries().getFirst(), "level"));
    // This log has the same ticket but group 8, while every message carries group 7, so nothing
    // matches.
    TicketLog other = new TicketLog(logger, "t1", 8L, "other");
    assertEquals(0, other.entries().size());
    // setDate throws ParseException for this slash-separated form.
    assertThrows(ParseException.class, () -> log.setDate("12/12/2026"));
  }

}
