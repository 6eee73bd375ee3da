/*
 * Vertical alignment values keyed by integer id; apart from UNDEFINED's -1, ids 4 to 7 don't
 * overlap HorizontalAlignment.
 */
package app.layout;

import java.util.Optional;

public enum VerticalAlignment {
	UNDEFINED(-1),
	TOP(4),
	CENTER(5),
	BOTTOM(6),
	BASELINE(7);

	private final int id;

	VerticalAlignment(int id) {
		this.id = id;
	}

	/**
	 * An unknown id gives empty, not UNDEFINED.
	 */
	public static Optional<VerticalAlignment> of(int id) {
		for (VerticalAlignment e : values()) {
			if (e.id == id) {
				return Optional.of(e);
			}
		}

		return Optional.empty();
	}

	public int getId() {
		return id;
	}
}
