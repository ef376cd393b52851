package de.evmevik.survey;

public class Throttle {

	private final long interval;
	private long lastTime;

    /**
     * Throttle: begrenzt, wie oft eine Aktion ausgeführt wird.
     * @param interval Mindestabstand zwischen zwei Aufrufen, in Millisekunden
     */
	public Throttle(final long interval) {
		this.interval = interval;
		// The first waitForInterval call is measured from construction.
		reset();
	}

	private void reset() {
        lastTime = System.currentTimeMillis();
	}

    /**
     * Wartet, bis das im Konstruktor gesetzte Intervall seit dem letzten Aufruf vergangen ist.
     */
	public void waitForInterval() {
		final long now = System.currentTimeMillis();
		final long diff = now - lastTime;
		// lastTime is taken before sleeping, so the next interval counts from the start of this
		// call, sleep included.
		reset();
		if (diff < interval) {
			try {
				Thread.sleep(interval - diff);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
