package de.soldetia.code.stammbaum.model;

/**
 * Base of all records that are stored in a table with an integer id. Id 0 marks a dataset that
 * is new and not yet saved. Equality stays that of the subclasses (or identity).
 */
public abstract class Dataset<T extends Dataset<T>> {
	/**
	 * Stays 0 until setId is called; 0 marks a record that has not been saved yet.
	 */
	private int id = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** Copy of the content; the id is never copied. */
	@Override
	public abstract T clone();
}
