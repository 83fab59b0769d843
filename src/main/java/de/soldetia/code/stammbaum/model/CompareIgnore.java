/*
 * Holds a pair of person ids as plain ints, both 0 until set, and turns each into a Person by
 * looking it up in the shared App.persons collection whenever asked.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

public class CompareIgnore extends Dataset<CompareIgnore>
{
    private int person1Id = 0;
    private int person2Id = 0;

    /**
     * Copies both ids into a fresh instance; only ints are held, so the copy shares no state.
     */
    @Override
    public CompareIgnore clone()
    {
        CompareIgnore clone = new CompareIgnore();
        clone.person1Id = person1Id;
        clone.person2Id = person2Id;
        return clone;
    }

    public int getPerson1Id()
    {
        return person1Id;
    }

    /**
     * The lookup runs on every call, so the result reflects App.persons at that moment.
     */
    public Person getPerson1()
    {
        return App.persons.getById(person1Id);
    }

    public void setPerson1Id(int person1Id)
    {
        this.person1Id = person1Id;
    }

    public int getPerson2Id()
    {
        return person2Id;
    }

    public Person getPerson2()
    {
        return App.persons.getById(person2Id);
    }

    public void setPerson2Id(int person2Id)
    {
        this.person2Id = person2Id;
    }
}
