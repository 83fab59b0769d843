/*
 * Mutable pair of two values of the same type.
 */
package de.soldetia.code.stammbaum.util;

public class Tuple<T> {

	private T elem1;
	private T elem2;

	public Tuple() {
		this.elem1 = null;
		this.elem2 = null;
	}

	public Tuple(T elem1, T elem2) {
		this.elem1 = elem1;
		this.elem2 = elem2;
	}

	public T elem1() {
		return elem1;
	}

	public void setElem1(T elem1) {
		this.elem1 = elem1;
	}

	public T elem2() {
		return elem2;
	}

	public void setElem2(T elem2) {
		this.elem2 = elem2;
	}

	/**
	 * Compares both elements with their own equals; hashCode combines the same two fields, so
	 * equal tuples hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		var cmp = (Tuple<T>) obj;
		if (!this.elem1.equals(cmp.elem1)) {
			return false;
		}
		if (!this.elem2.equals(cmp.elem2)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(elem1, elem2);
	}
}
