/*
 * Declares two parameterless void callbacks, init and manipulate, for implementers.
 */
package de.soldetia.code.stammbaum.persist;

public interface DbPersonListener {

	public void init();

	public void manipulate();

}
