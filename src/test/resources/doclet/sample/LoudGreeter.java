package sample;

/**
 * Shouts.
 *
 * @llminclude
 */
public class LoudGreeter extends PoliteGreeter {

	@Override
	public String greet(String name) {
		return "HELLO " + name;
	}

	@Override
	public String farewell(String name) {
		return "BYE " + name;
	}

	/**
	 * How loud it shouts.
	 */
	public enum Volume { LOUD, LOUDER }
}
