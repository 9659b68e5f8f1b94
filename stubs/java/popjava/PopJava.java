// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava;

public class PopJava {
	/** The stand-in brings no POP-Java runtime, so it is never active. */
	public static boolean isPOPJavaActive() {
		return false;
	}
}
