// Stand-in for the POP-Java library, which no package registry serves: only the members this project calls.
package popjava.baseobject;

public enum ConnectionType {
	DEAMON
}
