package com.evrinex.util;

/**
 * Two values held together, such as a name and the section or state that
 * goes with it.
 */
public class Pair<L, R> {
	/**
	 * The first value.
	 */
	private final L left;

	/**
	 * The second value; it may be replaced.
	 */
	private R right;

	/**
	 * Creates a pair of the two values.
	 * 
	 * @param left
	 *            The first value.
	 * @param right
	 *            The second value.
	 */
	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * @return The first value.
	 */
	public L getLeft() {
		return left;
	}

	/**
	 * @return The second value.
	 */
	public R getRight() {
		return right;
	}

	/**
	 * Replaces the second value.
	 * 
	 * @param right
	 *            The new second value.
	 */
	public void setRight(R right) {
		this.right = right;
	}
}
