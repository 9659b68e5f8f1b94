// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.service;

import java.io.Closeable;
import java.io.IOException;

/** The stand-in brings no POP-Java runtime: the daemon starts and ends without serving anything. */
public class POPJavaDeamon implements Runnable, Closeable {
	public POPJavaDeamon(String password) {
	}

	@Override
	public void run() {
	}

	@Override
	public void close() throws IOException {
	}
}
