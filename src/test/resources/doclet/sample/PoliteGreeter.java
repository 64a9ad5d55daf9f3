package sample;

/**
 * A greeter that adds nothing of its own.
 */
public abstract class PoliteGreeter extends BaseGreeter {
}
