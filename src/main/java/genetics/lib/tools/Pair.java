/*
 * Holds two public values with equality and hashing by value, so a pair can serve as a map key.
 */
package genetics.lib.tools;

/**
 * Mutable pair of two values, equal to another pair when both values are equal.
 */
public class Pair<A, B> {

	public A a;
	public B b;

	public Pair(A a, B b) {
		this.a = a;
		this.b = b;
	}

	@Override
	public int hashCode() {
		// A null value counts as hash 0, which matches equals treating two nulls as equal.
		return 31 * (a == null ? 0 : a.hashCode()) + (b == null ? 0 : b.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return (a == null ? other.a == null : a.equals(other.a)) && (b == null ? other.b == null : b.equals(other.b));
	}
}
