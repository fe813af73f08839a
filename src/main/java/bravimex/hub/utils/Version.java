package bravimex.hub.utils;

import java.io.Serializable;

/**
 * A version of up to three numbers, major.minor.revision. A part that is not given counts as 0,
 * so 1.1 equals 1.1.0 and sorts before 1.1.1.
 */
public class Version implements Comparable<Version>, Serializable {
	private static final long serialVersionUID = 1L;

	private final int[] _parts;

	public Version(int major, int minor) {
		_parts = new int[] { major, minor };
	}

	public Version(int major, int minor, int revision) {
		_parts = new int[] { major, minor, revision };
	}

	private Version(int[] parts) {
		_parts = parts;
	}

	/**
	 * Reads "32.5.6", "1.1" or "20". Throws NumberFormatException on anything else.
	 */
	public static Version fromString(String string) {
		String[] split = string.trim().split("\\.");
		if (split.length > 3) {
			throw new NumberFormatException("Not a version: " + string);
		}
		int[] parts = new int[split.length];
		for (int i = 0; i < split.length; i++) {
			parts[i] = Integer.parseInt(split[i]);
			if (parts[i] < 0) {
				throw new NumberFormatException("Not a version: " + string);
			}
		}
		return new Version(parts);
	}

	private int part(int index) {
		return index < _parts.length ? _parts[index] : 0;
	}

	@Override
	public int compareTo(Version other) {
		for (int i = 0; i < 3; i++) {
			int difference = Integer.compare(part(i), other.part(i));
			if (difference != 0) {
				return difference;
			}
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Version && compareTo((Version) o) == 0;
	}

	@Override
	public int hashCode() {
		return (part(0) * 31 + part(1)) * 31 + part(2);
	}

	/** Every part as given, joined by dots; fromString reads it back. */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < _parts.length; i++) {
			if (i > 0) {
				builder.append('.');
			}
			builder.append(_parts[i]);
		}
		return builder.toString();
	}

	/** The version without trailing zero parts, but always with major and minor: 32.5.0 is "32.5". */
	public String toCompactString() {
		int length = _parts.length;
		while (length > 2 && _parts[length - 1] == 0) {
			length--;
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < Math.max(length, 2); i++) {
			if (i > 0) {
				builder.append('.');
			}
			builder.append(part(i));
		}
		return builder.toString();
	}
}
