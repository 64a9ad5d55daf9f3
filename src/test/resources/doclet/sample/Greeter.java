package sample;

/**
 * Says hello.
 *
 * @llminclude
 */
public interface Greeter {

	/**
	 * The greeting for a name.
	 */
	String greet(String name);
}
