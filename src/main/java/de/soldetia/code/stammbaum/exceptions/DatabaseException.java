/*
 * Checked exception that carries only a message string, with no wrapped cause.
 */
package de.soldetia.code.stammbaum.exceptions;

public class DatabaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DatabaseException(String message)
    {
        super(message);
    }
}
