/*
 * Receives one line of a launched process's error output per call.
 */
package genetics.lib.data.nat;

public interface ApplicationListener {

	public void readLine(String out);
}
