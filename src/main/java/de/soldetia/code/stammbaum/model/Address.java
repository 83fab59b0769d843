/*
 * Holds a person's address: street, zip code, city, country, a validity range kept as begin and
 * end strings, and free notes. The record is tied to a person by id and to an address category by
 * the inherited category id. Each setter turns null into an empty string, so the text fields stay
 * non-null, and equals, trim and toString depend on that. The person and the category are looked
 * up on demand in the App-wide lists instead of being held as references.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.StringUtil;

public class Address extends CatDataset<Address> {
    private int personId;
    private String dateOfBegin;
    private String dateOfEnd;
    private String street;
    private String city;
    private String zipCode;
    private String country;
    private String notes;

    /**
     * Every string starts empty, and personId starts at 0 until setPersonId links the record to a
     * person.
     */
    public Address() {
        personId = 0;
        dateOfBegin = "";
        dateOfEnd = "";
        street = "";
        city = "";
        zipCode = "";
        country = "";
        notes = "";
    }

    @Override
    public Address clone() {
        var clone = new Address();
        // Copies the inherited category id first, then each own field. Strings are immutable, so
        // sharing them is enough.
        super.clone(clone);
        clone.personId = personId;
        clone.dateOfBegin = dateOfBegin;
        clone.dateOfEnd = dateOfEnd;
        clone.street = street;
        clone.city = city;
        clone.zipCode = zipCode;
        clone.country = country;
        clone.notes = notes;
        return clone;
    }

    @Override
    public Category getCategory() {
        // The lookup runs on each call, so a changed category id takes effect without any further
        // update.
        return App.addressCategories.getById(getCategoryId());
    }

    public Person getPerson() {
        return App.persons.getById(personId);
    }

    public int getPersonId() {
        return personId;
    }

    public void setPersonId(int personId) {
        this.personId = personId;
    }

    public String getDateOfBegin() {
        return dateOfBegin;
    }

    public void setDateOfBegin(String dateOfBegin) {
        if (dateOfBegin == null) {
            dateOfBegin = "";
        }
        this.dateOfBegin = dateOfBegin;
    }

    public String getDateOfEnd() {
        return dateOfEnd;
    }

    public void setDateOfEnd(String dateOfEnd) {
        if (dateOfEnd == null) {
            dateOfEnd = "";
        }
        this.dateOfEnd = dateOfEnd;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        if (street == null) {
            street = "";
        }
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        if (city == null) {
            city = "";
        }
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        if (zipCode == null) {
            zipCode = "";
        }
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        if (country == null) {
            country = "";
        }
        this.country = country;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        if (notes == null) {
            notes = "";
        }
        this.notes = notes;
    }

    /**
     * Appends to the existing notes through StringUtil instead of replacing them. The one-argument
     * form adds text without a key.
     */
    public void addNotes(String key, String value) {
        notes = StringUtil.addText(notes, key, value);
    }

    public void addNotes(String value) {
        notes = StringUtil.addText(notes, value);
    }

    @Override
    public boolean equals(Object obj) {
        var cmp = (Address)obj;
        // Combines the category check from CatDataset with the text fields. personId is not
        // compared. Notes match when they are equal after trimming, so a value with a trailing
        // space equals the same value without it.
        if (super.equals(obj) &&
            dateOfBegin.equals(cmp.dateOfBegin) &&
            dateOfEnd.equals(cmp.dateOfEnd) &&
            street.equals(cmp.street) &&
            city.equals(cmp.city) &&
            zipCode.equals(cmp.zipCode) &&
            country.equals(cmp.country) &&
            notes.trim().equals(cmp.notes.trim())) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Gives the street, then zip code and city joined by a space, then the country, all passed
        // to StringUtil.getCSString.
        return StringUtil.getCSString(street, StringUtil.getSepString(" ", zipCode, city), country);
    }
}
