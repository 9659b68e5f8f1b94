/*
 * Checked exception that carries only a message describing a rejected parameter.
 */
package genetics.lib.tools.exceptions;

public class InvalidParameterException extends Exception {

	public InvalidParameterException(String message) {
		super(message);
	}

}
