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
		if (diff < interval) {
			try {
				Thread.sleep(interval - diff);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		// lastTime is taken after sleeping, so the next interval counts from the end of this call.
		reset();
	}
}
