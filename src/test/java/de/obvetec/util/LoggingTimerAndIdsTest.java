/*
 * Captures log4j events on the root logger with an in-memory appender. These events check the
 * ErrorLogger wrapper and Timer's period logging. The test also checks IdGenerator's named
 * sequences, which a shared registry holds. The appender is added before each test and removed
 * after it. The root level is set to INFO, which hides debug output.
 */
package de.obvetec.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LoggingTimerAndIdsTest {

	/**
	 * Collects every event the appender receives, in order, for the assertions.
	 */
	private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
	private final AppenderSkeleton appender = new AppenderSkeleton() {
		@Override
		protected void append(LoggingEvent event) {
			events.add(event);
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@Before
	public void attach() {
		Logger.getRootLogger().addAppender(appender);
		Logger.getRootLogger().setLevel(Level.INFO);
	}

	@After
	public void detach() {
		// Removing the appender keeps later tests from adding events to this list.
		Logger.getRootLogger().removeAppender(appender);
	}

	private String logged(int i) {
		LoggingEvent e = events.get(i);
		// Renders an event as its level, logger name and message, plus the throwable's message
		// when one is attached. For example, the warn call gives WARN, the class name, then "w
		// cause".
		return e.getLevel() + " " + e.getLoggerName() + " " + e.getRenderedMessage()
				+ (e.getThrowableInformation() != null ? " " + e.getThrowableInformation().getThrowable().getMessage() : "");
	}

	@Test
	public void errorLoggerWritesThroughLog4j() {
		ErrorLogger logger = ErrorLogger.getLogger(LoggingTimerAndIdsTest.class);
		assertFalse(logger.isDebugEnabled());
		assertTrue(logger.isInfoEnabled());
		logger.debug("hidden");
		logger.info("i");
		logger.warn("w", new IllegalStateException("cause"));
		logger.error("e");
		logger.fatal("f", new RuntimeException("boom"));
		// The static logError logs under ErrorLogger's own class name, and a null throwable adds
		// nothing to the line.
		ErrorLogger.logError("static", null);
		// Five events, not six, because debug is below the INFO level.
		assertEquals(5, events.size());
		String name = LoggingTimerAndIdsTest.class.getName();
		assertEquals("INFO " + name + " i", logged(0));
		assertEquals("WARN " + name + " w cause", logged(1));
		assertEquals("ERROR " + name + " e", logged(2));
		assertEquals("FATAL " + name + " f boom", logged(3));
		assertEquals("ERROR " + ErrorLogger.class.getName() + " static", logged(4));
	}

	@Test
	public void timerGivesMillisMicrosAndLogsPeriods() throws InterruptedException {
		long before = System.currentTimeMillis();
		long start = Timer.currentMillis();
		long micros = Timer.currentMicros();
		events.clear(); // the class's first use may log which clock it uses
		Thread.sleep(20);
		long end = Timer.logPeriodInfo("took {0} ms", start);
		assertTrue(Timer.currentTimeMillis() >= before);
		// Micros divided by 1000 lie within a second of the millisecond reading.
		assertTrue(Math.abs(micros / 1000 - start) < 1000);
		assertTrue(end - start >= 20);
		assertEquals(1, events.size());
		// The {0} placeholder is filled with the elapsed milliseconds.
		assertTrue(logged(0), logged(0).matches("INFO de.obvetec.util.Timer took \\d+ ms"));
		// A null message logs nothing.
		Timer.logPeriodInfo(null, 0);
		assertEquals(1, events.size());
	}

	@Test
	public void idGeneratorsHandOutNamedSequences() {
		IdGenerator plain = IdGenerator.initGenerator("test.plain", 10);
		assertSame(plain, IdGenerator.getInstance("test.plain"));
		// The sequence starts after the initial value, so 10 gives 11 and then 12. Both getters
		// share one counter.
		assertEquals(11, plain.getNextId());
		assertEquals(12, plain.getNextIntId());
		try {
			// Initialising a name that is already registered throws.
			IdGenerator.initGenerator("test.plain", 0);
			fail("a name is initialised once");
		} catch (IllegalStateException e) {
			// expected
		}
		// removeGenerator returns the removed instance, and after that getInstance throws for the
		// name.
		assertSame(plain, IdGenerator.removeGenerator("test.plain"));
		try {
			IdGenerator.getInstance("test.plain");
			fail("removed");
		} catch (IllegalStateException e) {
			// expected
		}
		// The start comes from the supplier, and the predicate filters ids. From 100, 101 passes,
		// 102 is a multiple of 3 and is skipped, and 103 follows.
		IdGenerator checked = IdGenerator.initGenerator("test.checked", () -> 100, id -> id % 3 != 0);
		assertEquals(101, checked.getNextId());
		assertEquals(103, checked.getNextId());
		// From MAX_VALUE - 1 the next id is MAX_VALUE, which is not a multiple of 3 and so passes.
		checked.setLastId(Integer.MAX_VALUE - 1);
		assertEquals(Integer.MAX_VALUE, checked.getNextIntId());
		try {
			// The next id would leave the int range, so getNextIntId throws rather than wrapping.
			checked.getNextIntId();
			fail("beyond int");
		} catch (IllegalStateException e) {
			// expected
		}
		IdGenerator.removeGenerator("test.checked");
	}
}
