package de.obvetec.util;

/**
 * Calls doExecute() every interval until the thread is interrupted.
 */
public abstract class InterruptableWaitLoopThread extends Thread {

	private volatile long interval;

	/**
	 * @param interval wait time in ms between two calls of doExecute()
	 * @param daemon true for a daemon thread
	 */
	public InterruptableWaitLoopThread(long interval, boolean daemon) {
		this.interval = interval;
		setDaemon(daemon);
	}

	protected abstract void doExecute();

	public void changeInterval(long interval) {
		this.interval = interval;
	}

	@Override
	public void run() {
		try {
			while (!isInterrupted()) {
				Thread.sleep(interval);
				doExecute();
			}
		} catch (InterruptedException e) {
			// ends the loop
		}
	}
}
