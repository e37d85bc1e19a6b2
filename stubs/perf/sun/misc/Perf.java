/*
 * Stand-in for sun.misc.Perf, which JDK 17 no longer has. It is compiled into jdk.unsupported with
 * javac's --patch-module so that de.obvetec.util.Timer compiles; at run time the JDK's own
 * jdk.unsupported module has no such class, so Timer falls back to System.currentTimeMillis().
 * Only the members Timer calls: a high resolution counter over System.nanoTime().
 */
package sun.misc;

public final class Perf {

	private static final Perf INSTANCE = new Perf();

	private Perf() {
	}

	public static Perf getPerf() {
		return INSTANCE;
	}

	/** @return the current tick count */
	public long highResCounter() {
		return System.nanoTime();
	}

	/** @return ticks per second */
	public long highResFrequency() {
		return 1000000000L;
	}
}
