/*
 * Lists the validation verdicts a variant or report can carry, each pairing a numeric id with
 * display text; byId maps a stored id back to its state and falls back to Neutral for any
 * unmatched id.
 */
package genetics.lib.tools.enums;

public enum ValidationState {
	Neutral ( 0, ""),
	Validated ( 1, "Validated"),
	Rejected( 2, "Rejected"),
	Mixed ( 999, "Mixed");
	
	
	
	private final int id;
	private final String name;

	private ValidationState(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public static ValidationState byId(int id) {
		for (ValidationState state : ValidationState.values()) {
			if (state.id == id) {
				return state;
			}
		}
		return Neutral;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
