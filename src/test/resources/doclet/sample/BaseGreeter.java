package sample;

/**
 * A greeter that also says goodbye.
 */
public abstract class BaseGreeter implements Greeter {

	/**
	 * The farewell for a name.
	 */
	public String farewell(String name) {
		return "Bye " + name;
	}
}
