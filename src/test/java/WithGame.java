import org.junit.After;
import org.junit.Before;

/** Starts the game in a new emulator before each test and ends it after. */
public abstract class WithGame {

	/**
	 * A test may replace it, as restart() does; stop() ends the latest one.
	 */
	protected Game g;

	@Before
	public void start() {
		g = Game.start();
	}

	@After
	public void stop() {
		g.stop();
	}
}
