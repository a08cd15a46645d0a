/*
 * Receives a single string result through onResult.
 */
package unnamed;

public interface StringCallback {

	void onResult(String value);
}
