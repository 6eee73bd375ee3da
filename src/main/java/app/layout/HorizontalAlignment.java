/*
 * Horizontal alignment values keyed by integer id, with a reverse lookup from id.
 */
package app.layout;

import java.util.Optional;

public enum HorizontalAlignment {
	UNDEFINED(-1),
	LEFT(0),
	CENTER(1),
	RIGHT(2),
	JUSTIFIED(3),
	JUSTIFIED_ALL(8);

	private final int id;

	HorizontalAlignment(int id) {
		this.id = id;
	}

	/**
	 * Linear scan of values(); of(4) is empty here because 4 belongs to VerticalAlignment.TOP.
	 */
	public static Optional<HorizontalAlignment> of(int id) {
		for (HorizontalAlignment e : values()) {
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
