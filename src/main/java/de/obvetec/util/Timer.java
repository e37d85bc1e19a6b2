package de.obvetec.util;

import java.text.MessageFormat;

import sun.misc.Perf;

public class Timer {

	private static ErrorLogger logger = ErrorLogger.getLogger(Timer.class);

	private static Perf perf;
	private static long ticksPerSecond;
	private static long timeOffset; // offset to the wall clock.

  static {
	  perf = null;
	  ticksPerSecond = 1;
	  try {
		  Class<?> perfClass = Class.forName("sun.misc.Perf");
		  // Probing the methods by reflection first lets a missing method fail here and leave perf
		  // null, so the wall clock is used instead.
		  perfClass.getMethod("highResFrequency");
		  perfClass.getMethod("highResCounter");
		  // we can call the methods
		  perf = Perf.getPerf();
		  ticksPerSecond = perf.highResFrequency();
		  logger.info("Use sun.misc.Perf for currentMillis. ticks per second = " + ticksPerSecond);
			// calculate the offset to the wall clock:
			timeOffset = System.currentTimeMillis() - getMillisFromHighResCounter();
		}
		catch (Exception e) {
			logger.info("Class sun.misc.Perf not available, Use System.currentTimeMillis().");
		}
	}

	static boolean highResCounter() {
		return perf != null;
	}

	/** current time relative to an undefined event
	 * @return the current time in milliseconds
	 */
  public static long currentMillis() {
		return perf != null ? getMillisFromHighResCounter() : System.currentTimeMillis();
  }

  /** current time relative to 1970 on Jan 1 00:00:00.000
   * @return the current time in milliseconds
   */
  public static long currentTimeMillis() {
    return perf != null ? getMillisFromHighResCounter()+timeOffset : System.currentTimeMillis();
  }

	/** current time relative to an undefined event
	 * @return the current time in microseconds
	 */
	public static long currentMicros() {
		return perf != null ? getFractionFromHighResCounter(1000000) : System.currentTimeMillis()*1000;
	}

	private static long getMillisFromHighResCounter() {
	  return getFractionFromHighResCounter(1000);
	}

	/**
	 * Dividing into full seconds and remainder keeps the multiplication small. With 1e9 ticks per
	 * second, 2.5e9 ticks and fraction 1e6, the result is 2,000,000 + 500,000 = 2,500,000
	 * microseconds.
	 */
	private static long getFractionFromHighResCounter(long fraction) {
		long currTick = perf.highResCounter();
		long fullSeconds = currTick / ticksPerSecond;
		long remainder = currTick % ticksPerSecond;
	  return fullSeconds * fraction + ( remainder * fraction / ticksPerSecond );
	}

  /**
   * start must come from currentMillis, and a start of 0 or less skips logging. msg is a
   * MessageFormat pattern whose {0} receives the elapsed millis. end is returned so it can serve
   * as the next start.
   */
  public static long logPeriodInfo (String msg, long start) {
    long end = Timer.currentMillis ();
    if (start > 0 && logger.isInfoEnabled ()) {
      if (msg == null) {
	      logger.info (Long.toString (end - start));
			}
      else {
	      logger.info (MessageFormat.format (msg, Long.toString (end - start)));
      }
    }
    return end;
  }

}
