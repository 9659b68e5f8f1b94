package genetics.lib.resources.services;

import java.io.IOException;

/**
 * Thrown when a mirror site cannot be accessed.
 */
public class MirrorDownException extends IOException {

	/**
	 * Extends IOException, so callers catching I/O failures also catch this.
	 */
	public MirrorDownException(String message) {
		super(message);
	}
}
