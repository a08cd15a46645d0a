/*
 * Receives a text and an integer value from whoever calls it.
 */
package unnamed;

public interface Callback {
	void handle(String text, int value);
}
