/*
 * Represents one person in a family tree, holding names, raw birth and death date strings, places,
 * sex, notes, and lists of media maps, contacts, addresses, jobs, events and children. Parents are
 * stored only as ids and resolved through App.persons, while the children list is kept in step by
 * resetFatherId and resetMotherId. Date strings are turned into exact, earliest and latest
 * LocalDate values by DateUtil for the age methods. The tree-layout methods recurse over parents
 * or children, passing a copied set of hidden ids so that hidden persons are skipped and
 * parent-side loops stop. The label from toString depends on the ConfigGeneral flags and also
 * drives sorting and file names.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.util.DateUtil;
import de.soldetia.code.stammbaum.util.I18n;
import de.soldetia.code.stammbaum.util.RichNotesCodec;
import de.soldetia.code.stammbaum.util.StringUtil;
import de.soldetia.code.stammbaum.util.Tuple;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Person extends Dataset<Person> implements Comparable<Person>
{
	/**
	 * Copies only the scalar fields; the clone keeps its own fresh, empty media, contact, address,
	 * job, event and children lists.
	 */
	@Override
	public Person clone()
	{
		Person clone = new Person();

		clone.fatherId = fatherId;
		clone.motherId = motherId;
		clone.lastName = lastName;
		clone.firstName = firstName;
		clone.nameOfBirth = nameOfBirth;
		clone.dateOfBirth = dateOfBirth;
		clone.placeOfBirth = placeOfBirth;
		clone.dateOfDeath = dateOfDeath;
		clone.placeOfDeath = placeOfDeath;
		clone.sex = sex;
		clone.notes = notes;

		return clone;
	}

	/**
	 * A value of 0 means no parent is set, and every lookup below checks for 0 before calling
	 * App.persons.getById.
	 */
	private int fatherId = 0;
	private int motherId = 0;

	/**
	 * An empty string means unknown; every setter turns null into "", so these fields can be
	 * compared with equals without null checks.
	 */
	private String lastName = "";
	private String firstName = "";
	private String nameOfBirth = "";
	/**
	 * Kept as raw text; DateUtil reads it as an exact date or as an earliest/latest range, so an
	 * unparsable text still shows in labels.
	 */
	private String dateOfBirth = "";
	private String placeOfBirth = "";
	private String dateOfDeath = "";
	private String placeOfDeath = "";
	private String sex = "";
	private String notes = "";

	private List<MediaMap> mediaMaps = new ArrayList<>();
	private List<Contact> contacts = new ArrayList<>();
	private List<Address> addresses = new ArrayList<>();
	private List<Job> jobs = new ArrayList<>();
	private List<Event> events = new ArrayList<>();
	/**
	 * Only resetFatherId, resetMotherId and addChild change this list; setFatherId and setMotherId
	 * leave it alone.
	 */
	private List<Person> children = new ArrayList<>();

	public int getFatherId()
	{
		return fatherId;
	}

	public Person getFather()
	{
		return App.persons.getById(fatherId);
	}

	/**
	 * Stores the id without touching any children list, so the old and new father's children stay
	 * unchanged.
	 */
	public void setFatherId(int i)
	{
		fatherId = i;
	}

	/**
	 * Runs only when the registry holds persons. It unlinks this person from the current father
	 * and links it to the new one, and assigns the id last so removeFathersChild still finds the
	 * old father. For example, going from 5 to 7 removes this person from person 5's children and
	 * adds it to person 7's. If id 7 is not found, the id is still stored but no child link is
	 * made.
	 */
	public void resetFatherId(int i)
	{
		if (App.persons.getSize() > 0)
		{
			removeFathersChild();
			if (i != 0)
			{
				Person newFather = App.persons.getById(i);
				if (newFather != null)
					newFather.addChild(this);
			}
		}

		fatherId = i;
	}

	public void removeFathersChild()
	{
		if (fatherId != 0)
		{
			Person father = App.persons.getById(fatherId);
			if (father != null)
				father.removeChild(this);
		}
	}

	public int getMotherId()
	{
		return motherId;
	}

	public Person getMother()
	{
		return App.persons.getById(motherId);
	}

	public void setMotherId(int i)
	{
		motherId = i;
	}

	/**
	 * Mirrors resetFatherId for the mother: unlink from the old mother first, link to the new one,
	 * and store the id last.
	 */
	public void resetMotherId(int i)
	{
		if (App.persons.getSize() > 0)
		{
			removeMothersChild();
			if (i != 0)
			{
				Person newMother = App.persons.getById(i);
				if (newMother != null)
					newMother.addChild(this);
			}
		}

		motherId = i;
	}

	public void removeMothersChild()
	{
		if (motherId != 0)
		{
			Person mother = App.persons.getById(motherId);
			if (mother != null)
				mother.removeChild(this);
		}
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String s)
	{
		if (s == null)
			s = "";
		lastName = s;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String s)
	{
		if (s == null)
			s = "";
		firstName = s;
	}

	public String getNameOfBirth()
	{
		return nameOfBirth;
	}

	public void setNameOfBirth(String s)
	{
		if (s == null)
			s = "";
		nameOfBirth = s;
	}

	/**
	 * Falls back to the last name when no birth name is recorded, so it is empty only if both are
	 * empty.
	 */
	public String getNameOfBirth2()
	{
		if (nameOfBirth.isEmpty())
			return lastName;
		return nameOfBirth;
	}

	public String getDateOfBirthString()
	{
		return dateOfBirth;
	}

	public LocalDate getDateOfBirth()
	{
		return DateUtil.getDate(dateOfBirth);
	}

	public LocalDate getMinDateOfBirth()
	{
		return DateUtil.getMinDate(dateOfBirth);
	}

	public LocalDate getMaxDateOfBirth()
	{
		return DateUtil.getMaxDate(dateOfBirth);
	}

	/**
	 * Null when the birth string is empty or DateUtil cannot produce an exact date; the month and
	 * day getters follow the same rule.
	 */
	public Integer getYearOfBirth()
	{
		LocalDate d = getDateOfBirth();
		return d == null ? null : d.getYear();
	}

	public Integer getMonthOfBirth()
	{
		LocalDate d = getDateOfBirth();
		return d == null ? null : d.getMonthValue();
	}

	public Integer getDayOfBirth()
	{
		LocalDate d = getDateOfBirth();
		return d == null ? null : d.getDayOfMonth();
	}

	public void setDateOfBirth(String s)
	{
		if (s == null)
			s = "";
		dateOfBirth = s;
	}

	public String getPlaceOfBirth()
	{
		return placeOfBirth;
	}

	public void setPlaceOfBirth(String s)
	{
		if (s == null)
			s = "";
		placeOfBirth = s;
	}

	public String getDateOfDeathString()
	{
		return dateOfDeath;
	}

	public LocalDate getDateOfDeath()
	{
		return DateUtil.getDate(dateOfDeath);
	}

	public LocalDate getMinDateOfDeath()
	{
		return DateUtil.getMinDate(dateOfDeath);
	}

	public LocalDate getMaxDateOfDeath()
	{
		return DateUtil.getMaxDate(dateOfDeath);
	}

	public Integer getYearOfDeath()
	{
		LocalDate d = getDateOfDeath();
		return d == null ? null : d.getYear();
	}

	public Integer getMonthOfDeath()
	{
		LocalDate d = getDateOfDeath();
		return d == null ? null : d.getMonthValue();
	}

	public Integer getDayOfDeath()
	{
		LocalDate d = getDateOfDeath();
		return d == null ? null : d.getDayOfMonth();
	}

	/**
	 * Any non-empty death text counts as dead, even one DateUtil cannot parse.
	 */
	public boolean isAlive()
	{
		return dateOfDeath == null || dateOfDeath.length() == 0;
	}

	public void setDateOfDeath(String s)
	{
		if (s == null)
			s = "";
		dateOfDeath = s;
	}

	public String getPlaceOfDeath()
	{
		return placeOfDeath;
	}

	public void setPlaceOfDeath(String s)
	{
		if (s == null)
			s = "";
		placeOfDeath = s;
	}

	/**
	 * A living person, meaning the death text is empty, is aged up to timeStamp. A dead person is
	 * aged up to the death date, and if that text cannot be parsed the result is null rather than
	 * a guess. Period counts full years: born 2000-05-10 and measured on 2020-05-09 gives 19.
	 */
	public Integer getAge(LocalDate timeStamp)
	{
		if (timeStamp == null || getDateOfBirth() == null)
			return null;

		LocalDate endDate;
		if (getDateOfDeathString() == null || getDateOfDeathString().length() == 0)
			endDate = timeStamp;
		else if (getDateOfDeath() == null)
			return null;
		else
			endDate = getDateOfDeath();

		return Period.between(getDateOfBirth(), endDate).getYears();
	}

	public Integer getAgeSinceBirth(LocalDate timeStamp)
	{
		if (timeStamp == null || getDateOfBirth() == null)
			return null;

		return Period.between(getDateOfBirth(), timeStamp).getYears();
	}

	/**
	 * The minimum age starts from the latest possible birth date, and getMaxAgeSinceBirth starts
	 * from the earliest. For a birth range of 1900-01-01 to 1900-12-31 measured on 1950-06-01,
	 * this gives 49 and getMaxAgeSinceBirth gives 50.
	 */
	public Integer getMinAgeSinceBirth(LocalDate timeStamp)
	{
		if (timeStamp == null || getMaxDateOfBirth() == null)
			return null;

		return Period.between(getMaxDateOfBirth(), timeStamp).getYears();
	}

	public Integer getMaxAgeSinceBirth(LocalDate timeStamp)
	{
		if (timeStamp == null || getMinDateOfBirth() == null)
			return null;

		return Period.between(getMinDateOfBirth(), timeStamp).getYears();
	}

	public Integer getAgeSinceDeath(LocalDate timeStamp)
	{
		if (timeStamp == null || getDateOfDeath() == null)
			return null;

		return Period.between(getDateOfDeath(), timeStamp).getYears();
	}

	/**
	 * Uses the latest possible death date to get the shortest time since death;
	 * getMaxAgeSinceDeath uses the earliest.
	 */
	public Integer getMinAgeSinceDeath(LocalDate timeStamp)
	{
		if (timeStamp == null || getMaxDateOfDeath() == null)
			return null;

		return Period.between(getMaxDateOfDeath(), timeStamp).getYears();
	}

	public Integer getMaxAgeSinceDeath(LocalDate timeStamp)
	{
		if (timeStamp == null || getMinDateOfDeath() == null)
			return null;

		return Period.between(getMinDateOfDeath(), timeStamp).getYears();
	}

	public String getSex()
	{
		return sex;
	}

	public void setSex(String s)
	{
		if (s == null)
			s = "";
		sex = s;
	}

	public String getNotes()
	{
		return notes;
	}

	/**
	 * Text with a carriage return or a rich payload is passed through RichNotesCodec.canonicalize;
	 * other text is stored unchanged, and null or empty becomes "".
	 */
	public void setNotes(String s)
	{
		if (s == null || s.isEmpty())
		{
			notes = "";
			return;
		}

		if (s.indexOf('\r') >= 0 || RichNotesCodec.isRichPayload(s))
			notes = RichNotesCodec.canonicalize(s);
		else
			notes = s;
	}

	/**
	 * Builds the appended text from the current notes and then goes through setNotes, so the
	 * result is normalised in the same way.
	 */
	public void addNotes(String heading, String notes_)
	{
		setNotes(RichNotesCodec.appendPlainNote(notes, heading, notes_));
	}

	public void addNotes(String notes_)
	{
		setNotes(RichNotesCodec.appendPlainNote(notes, null, notes_));
	}

	public void addMediaMap(MediaMap mm)
	{
		mediaMaps.add(mm);
	}

	public List<MediaMap> getMediaMaps()
	{
		return mediaMaps;
	}

	/**
	 * Returns the first map with that category, or null if none matches.
	 */
	public MediaMap getMediaMapByCategoryId(int categoryId)
	{
		for (MediaMap mm : mediaMaps)
		{
			if (mm.getCategoryId() != categoryId)
				continue;

			return mm;
		}
		return null;
	}

	public void removeMediaMap(MediaMap mm)
	{
		mediaMaps.remove(mm);
	}

	/**
	 * One entry per media map, so duplicate categories can appear. A map whose category id is not
	 * found adds nothing.
	 */
	public Categories getMediaCategories()
	{
		Categories categories = new Categories();

		for (MediaMap mm : mediaMaps)
		{
			Category c = App.mediaCategories.getById(mm.getCategoryId());
			if (c != null) categories.add(c);
		}

		return categories;
	}

	public boolean hasMediaCategory(Category category)
	{
		Categories categories = getMediaCategories();
		for (Category c : categories)
		{
			if (c.equals(category))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the global App.media list in its own order and keeps each medium whose category
	 * matches any of this person's maps. The break stops a medium from being added twice when
	 * several maps share a category.
	 */
	public List<Medium> getMedia()
	{
		List<Medium> media = new ArrayList<Medium>();
		for (Medium m : App.media)
		{
			for (MediaMap mm : mediaMaps)
			{
				if (m.getCategoryId() == mm.getCategoryId())
				{
					media.add(m);
					break;
				}
			}
		}
		return media;
	}

	public boolean hasMedium(Medium medium)
	{
		List<Medium> media = getMedia();
		for (Medium m : media)
		{
			if (m.equals(medium))
			{
				return true;
			}
		}
		return false;
	}

	public void addContact(Contact contact)
	{
		contacts.add(contact);
	}

	public List<Contact> getContacts()
	{
		return contacts;
	}

	/**
	 * Returns a new filtered list, so changing it does not change this person's contacts; the
	 * address, job and event variants below work the same way.
	 */
	public List<Contact> getContacts(int categoryId)
	{
		List<Contact> ret = new ArrayList<>();
		for (Contact c : contacts)
		{
			if (c.getCategoryId() == categoryId)
				ret.add(c);
		}
		return ret;
	}

	public boolean hasContact(Contact contact)
	{
		for (Contact c : contacts)
		{
			if (c.equals(contact))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes by position and throws IndexOutOfBoundsException for an invalid index, as
	 * List.remove does.
	 */
	public Contact removeContact(int index)
	{
		return contacts.remove(index);
	}

	public void addAddress(Address address)
	{
		addresses.add(address);
	}

	public List<Address> getAddresses()
	{
		return addresses;
	}

	public List<Address> getAddresses(int categoryId)
	{
		List<Address> ret = new ArrayList<>();
		for (Address a : addresses)
		{
			if (a.getCategoryId() == categoryId)
				ret.add(a);
		}
		return ret;
	}

	public boolean hasAddress(Address address)
	{
		for (Address a : addresses)
		{
			if (a.equals(address))
			{
				return true;
			}
		}
		return false;
	}

	public Address removeAddress(int index)
	{
		return addresses.remove(index);
	}

	public void addJob(Job job)
	{
		jobs.add(job);
	}

	public List<Job> getJobs()
	{
		return jobs;
	}

	public List<Job> getJobs(int categoryId)
	{
		List<Job> ret = new ArrayList<>();
		for (Job j : jobs)
		{
			if (j.getCategoryId() == categoryId)
				ret.add(j);
		}
		return ret;
	}

	public boolean hasJob(Job job)
	{
		for (Job j : jobs)
		{
			if (j.equals(job))
			{
				return true;
			}
		}
		return false;
	}

	public Job removeJob(int index)
	{
		return jobs.remove(index);
	}

	public void addEvent(Event event)
	{
		events.add(event);
	}

	public List<Event> getEvents()
	{
		return events;
	}

	public List<Event> getEvents(int categoryId)
	{
		List<Event> ret = new ArrayList<>();
		for (Event e : events)
		{
			if (e.getCategoryId() == categoryId)
				ret.add(e);
		}
		return ret;
	}

	public boolean hasEvent(Event event)
	{
		for (Event e : events)
		{
			if (e.equals(event))
			{
				return true;
			}
		}
		return false;
	}

	public Event removeEvent(int index)
	{
		return events.remove(index);
	}

	public List<Person> getChildren()
	{
		return children;
	}

	public void addChild(Person child)
	{
		children.add(child);
	}

	/**
	 * Private so that child links change only through the reset methods; List.remove drops just
	 * the first equal entry.
	 */
	private void removeChild(Person child)
	{
		children.remove(child);
	}

	/**
	 * Counts the leaf slots of the visible ancestor tree, down to maxDepth generations. Suppose
	 * both parents are set, the mother has two visible parents and the father has none. With
	 * maxDepth 2 the mother gives 2 and the father gives 1, for a total of 3. Each level adds its
	 * own id to a copied set, so a loop in the data is cut off instead of recursing forever.
	 */
	public int getParentWidth(int maxDepth, Set<Integer> hiddenPersonIds)
	{
		if (maxDepth < 0)
			return 0;
		if (maxDepth <= 0)
			return 1;
		boolean hasMother = motherId != 0 && !hiddenPersonIds.contains(motherId);
		boolean hasFather = fatherId != 0 && !hiddenPersonIds.contains(fatherId);
		if (!hasMother && !hasFather)
			return 1;

		int sum = 0;

		Set<Integer> myHiddenPersonIds = new HashSet<>(hiddenPersonIds);
		myHiddenPersonIds.add(this.getId());

		if (hasMother)
		{
			Person mother = App.persons.getById(this.motherId);
			if (mother != null)
				sum += mother.getParentWidth(maxDepth - 1, myHiddenPersonIds);
		}
		if (hasFather)
		{
			Person father = App.persons.getById(this.fatherId);
			if (father != null)
				sum += father.getParentWidth(maxDepth - 1, myHiddenPersonIds);
		}

		// The sum stays 0 when the visible parent ids do not resolve, and the person still takes
		// one slot.
		return sum == 0 ? 1 : sum;
	}

	/**
	 * The loop asks getParents for generations 0 to parentDepth. For example, sizes of 1 (self), 2
	 * parents and 1 grandparent give a width of 2.
	 */
	public int getParentWidthNarrow(int parentDepth, Set<Integer> hiddenPersonIds)
	{
		// widest generation among all ancestor rows
		int width = 0;
		for (int row = parentDepth; row >= 0; row--)
		{
			List<Person> persons = getParents(parentDepth - row, hiddenPersonIds);
			width = Math.max(persons.size(), width);
		}
		return width;
	}

	/**
	 * Returns the persons exactly that many generations up, ordered left to right by the
	 * configured AncestorOrder. Generation 0 is this person alone. A missing or hidden branch adds
	 * nothing, so the list can be shorter than 2^generations.
	 */
	public List<Person> getParents(int generations, Set<Integer> hiddenPersonIds)
	{
		List<Person> persons = new ArrayList<>();
		if (generations == 0)
		{
			persons.add(this);
			return persons;
		}
		boolean hasMother = motherId != 0 && !hiddenPersonIds.contains(motherId);
		boolean hasFather = fatherId != 0 && !hiddenPersonIds.contains(fatherId);

		Set<Integer> myHiddenPersonIds = new HashSet<>(hiddenPersonIds);
		myHiddenPersonIds.add(this.getId());

		if (App.config.getTree().getAncestorOrder() == AncestorOrder.FatherLeft)
		{
			// father (left side of tree)
			if (hasFather)
			{
				Person father = App.persons.getById(this.fatherId);
				if (father != null)
				{
					List<Person> l = father.getParents(generations - 1, myHiddenPersonIds);
					persons.addAll(l);
				}
			}
			// mother (right side of tree)
			if (hasMother)
			{
				Person mother = App.persons.getById(this.motherId);
				if (mother != null)
				{
					List<Person> l = mother.getParents(generations - 1, myHiddenPersonIds);
					persons.addAll(l);
				}
			}
		}
		else
		{
			// mother (left side of tree)
			if (hasMother)
			{
				Person mother = App.persons.getById(this.motherId);
				if (mother != null)
				{
					List<Person> l = mother.getParents(generations - 1, myHiddenPersonIds);
					persons.addAll(l);
				}
			}
			// father (right side of tree)
			if (hasFather)
			{
				Person father = App.persons.getById(this.fatherId);
				if (father != null)
				{
					List<Person> l = father.getParents(generations - 1, myHiddenPersonIds);
					persons.addAll(l);
				}
			}
		}

		return persons;
	}

	/**
	 * Returns the resolved parent only when one generation is asked for. For deeper requests it
	 * appends that parent's tuples to persons and returns null. An id of 0 or an unresolved id
	 * also gives null.
	 */
	private Person handlePerson(int parentId, int generations, List<Tuple<Person>> persons, Set<Integer> hiddenPersonIds)
	{
		if (parentId != 0)
		{
			Person parent = App.persons.getById(parentId);
			if (parent == null)
				return null;
			else
			{
				if (generations == 1)
				{
					return parent;
				}
				else
				{
					Set<Integer> myHiddenPersonIds = new HashSet<>(hiddenPersonIds);
					myHiddenPersonIds.add(this.getId());

					List<Tuple<Person>> l = parent.getParents2(generations - 1, myHiddenPersonIds);
					persons.addAll(l);
				}
			}
		}
		return null;
	}

	/**
	 * Collects parent pairs at the given depth, with the left element set first according to
	 * AncestorOrder. At depth 1 this is one tuple of this person's own parents, added only if at
	 * least one parent is present. Deeper requests join the left branch's tuples before the right
	 * branch's.
	 */
	public List<Tuple<Person>> getParents2(int generations, Set<Integer> hiddenPersonIds)
	{
		List<Tuple<Person>> persons = new ArrayList<>();
		Tuple<Person> parents = new Tuple<Person>();

		// A hidden or absent parent becomes 0, so handlePerson treats it just like a missing
		// parent.
		int mId = motherId != 0 && !hiddenPersonIds.contains(motherId) ? motherId : 0;
		int fId = fatherId != 0 && !hiddenPersonIds.contains(fatherId) ? fatherId : 0;

		if (App.config.getTree().getAncestorOrder() == AncestorOrder.FatherLeft)
		{
			Person father = handlePerson(fId, generations, persons, hiddenPersonIds);
			parents.setElem1(father);
			Person mother = handlePerson(mId, generations, persons, hiddenPersonIds);
			parents.setElem2(mother);
		}
		else
		{
			Person mother = handlePerson(mId, generations, persons, hiddenPersonIds);
			parents.setElem1(mother);
			Person father = handlePerson(fId, generations, persons, hiddenPersonIds);
			parents.setElem2(father);
		}

		if (generations == 1)
		{
			if (parents.elem1() != null || parents.elem2() != null)
			{
				persons.add(parents);
			}
		}

		return persons;
	}

	/**
	 * Counts the visible ancestor generations above this person, capped at maxDepth. For example,
	 * two parents and one grandparent give 2. A visible parent id that does not resolve still
	 * counts as 1.
	 */
	public int getParentDepth(int maxDepth, Set<Integer> hiddenPersonIds)
	{
		if (maxDepth <= 0)
			return 0;

		boolean hasMother = motherId != 0 && !hiddenPersonIds.contains(motherId);
		boolean hasFather = fatherId != 0 && !hiddenPersonIds.contains(fatherId);

		if (!hasMother && !hasFather)
			return 0;

		int motherDepth = 0;
		int fatherDepth = 0;

		Set<Integer> myHiddenPersonIds = new HashSet<>(hiddenPersonIds);
		myHiddenPersonIds.add(this.getId());

		if (hasMother)
		{
			Person mother = App.persons.getById(this.motherId);
			if (mother != null)
				motherDepth = mother.getParentDepth(maxDepth - 1, myHiddenPersonIds);
		}
		if (hasFather)
		{
			Person father = App.persons.getById(this.fatherId);
			if (father != null)
				fatherDepth = father.getParentDepth(maxDepth - 1, myHiddenPersonIds);
		}

		return 1 + Math.max(motherDepth, fatherDepth);
	}

	/**
	 * Counts the leaf slots of the descendant tree. Unlike the parent side, this person's id is
	 * not added to the hidden set, so only maxDepth limits the recursion.
	 */
	public int getChildrenWidth(int maxDepth, Set<Integer> hiddenPersonIds)
	{
		if (maxDepth < 0)
			return 0;
		if (maxDepth == 0)
			return 1;

		int sum = 0;
		for (Person child : children)
		{
			if (hiddenPersonIds.contains(child.getId()))
				continue;

			sum += child.getChildrenWidth(maxDepth - 1, hiddenPersonIds);
		}
		if (sum == 0)
			sum = 1;
		return sum;
	}

	/**
	 * Unlike getParentDepth, this counts the person's own level. A childless person gives 1 when
	 * maxDepth is at least 1, and one child with no children of its own gives 2.
	 */
	public int getChildrenDepth(int maxDepth, Set<Integer> hiddenPersonIds)
	{
		if (maxDepth <= 0)
			return 0;

		int deepestChild = 0;
		int depth;

		for (Person child : children)
		{
			if (hiddenPersonIds.contains(child.getId()))
				continue;

			depth = child.getChildrenDepth(maxDepth - 1, hiddenPersonIds);
			if (depth > deepestChild)
				deepestChild = depth;
		}

		return deepestChild + 1;
	}

	/**
	 * Searches depth-first through both parents. The visited set stops loops and also skips
	 * ancestors reached again through a second branch.
	 */
	public boolean hasAncestor(int personId)
	{
		return hasAncestor(personId, new HashSet<Integer>());
	}

	private boolean hasAncestor(int personId, Set<Integer> visited)
	{
		// visited.add returns false for a person already checked, which ends that branch; a
		// personId of 0 never matches.
		if (personId == 0 || !visited.add(this.getId()))
			return false;

		if (this.motherId == personId || this.fatherId == personId)
			return true;

		if (this.motherId != 0)
		{
			Person mother = App.persons.getById(this.motherId);
			if (mother != null && mother.hasAncestor(personId, visited))
				return true;
		}
		if (this.fatherId != 0)
		{
			Person father = App.persons.getById(this.fatherId);
			if (father != null && father.hasAncestor(personId, visited))
				return true;
		}
		return false;
	}

	@Override
	public String toString()
	{
		// Uses the global general config when one is loaded; otherwise the overload falls back to
		// defaults.
		ConfigGeneral cg = App.config != null ? App.config.getGeneral() : null;
		return toString(cg);
	}

	public String toString(ConfigGeneral cg)
	{
		if (cg == null)
		{
			cg = new ConfigGeneral();
			cg.setDefault();
		}

		// name
		String label = ""; // last name / name of birth
		// With both name flags set and both names present, this gives the last name, the localized
		// born prefix, then the birth name; if one name is empty, the other is used alone.
		if (cg.getRefLastName() && cg.getRefNameOfBirth())
		{
			if (!lastName.equals("") && !nameOfBirth.equals(""))
				label = lastName + I18n.t("person.bornPrefix") + nameOfBirth;
			else if (nameOfBirth.equals(""))
				label = lastName;
			else
				label = nameOfBirth;
		}
		else if (cg.getRefLastName())
		{
			if (lastName.equals(""))
				label = nameOfBirth;
			else
				label = lastName;
		}
		else if (cg.getRefNameOfBirth())
		{
			if (nameOfBirth.equals(""))
				label = lastName;
			else
				label = nameOfBirth;
		}
		String fn = cg.getRefFirstName() ? firstName : "";
		// date
		String dob = cg.getRefDateOfBirth() ? dateOfBirth : "";
		// place
		String pob = cg.getRefPlaceOfBirth() ? placeOfBirth : "";
		// compose
		label = StringUtil.getCSString(label, fn, dob, pob);
		// DOD and POD is prefixed with a cross sign
		String dod = "";
		// The "+" marker is added if either death flag is on and either death field is filled. The
		// date follows only when its flag is on and it is not itself "+", and the place follows
		// with the localized in-place prefix.
		if (cg.getRefDateOfDeath() || cg.getRefPlaceOfDeath())
			if (!dateOfDeath.equals("") || !placeOfDeath.equals("")) // one or both is not empty
				dod = "+";
		if (!dod.equals(""))
		{
			label = StringUtil.getCSString(label, dod);
			if (cg.getRefDateOfDeath() && !dateOfDeath.equals("") && !dateOfDeath.equals("+"))
				label += " " + dateOfDeath;
			if (cg.getRefPlaceOfDeath() && !placeOfDeath.equals(""))
				label += I18n.t("person.inPlace") + placeOfDeath;
		}

		return label;
	}

	/**
	 * Starts from the configured label, so file names change when the display flags change. Spaces
	 * are dropped, commas become underscores and the listed characters are stripped. If nothing is
	 * left, a localized fallback name is used.
	 */
	public String toFileName()
	{
		String fileName = toString();
		if (fileName.equals(""))
		{
			fileName = I18n.t("person.unknownFileName");
		}
		else
		{
			fileName = fileName.replaceAll(" ", "");
			fileName = fileName.replaceAll(",", "_");
			// strip characters not allowed in file names
			fileName = fileName.replaceAll("[\\\\/:*?\"<>|]", "");

			if (fileName.isEmpty())
				fileName = I18n.t("person.unknownFileName");
		}
		return fileName;
	}

	/**
	 * Orders persons by their current label, so two persons with the same label compare as 0 and
	 * the order changes with the config.
	 */
	@Override
	public int compareTo(Person o)
	{
		return this.toString().compareTo(o.toString());
	}
}
