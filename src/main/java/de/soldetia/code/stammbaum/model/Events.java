/*
 * Keeps the global list of Event records and keeps each Person's own event list in step with it.
 * Adding registers the event on its person and then appends it here. Removing by index goes
 * through the person first, then drops the matching entry from this list.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Events implements Iterable<Event> {

  private List<Event> events;


  public Events() {
    events = new ArrayList<>();
  }

  /**
   * Uses the given list as is and attaches each event to its person, so every event's person must
   * already be loaded into App.persons.
   */
  public Events(List<Event> events) {
    this.events = events;
    for (Event e : events) {
      Person p = App.persons.getById(e.getPersonId());
      p.addEvent(e);
    }
  }

  /**
   * Takes the id of the last list element, not the highest id; an empty list gives 0.
   */
  public int getLastId() {
    if (events.size() > 0) {
      return events.get(events.size() - 1).getId();
    }
    return 0;
  }

  public Event get(int index) {
    return events.get(index);
  }

  public void add(Event event) {
    event.getPerson().addEvent(event);
    events.add(event);
  }

  public Event remove(Person person, int index) {
    Event event = person.removeEvent(index);
    // Matches by identity, or by id when the id is positive, so unsaved events with id 0 are only
    // removed by identity.
    if (event != null) events.removeIf(e -> (e == event) || ((event.getId() > 0) && (e.getId() == event.getId())));
    return event;
  }

  /**
   * Removes the person's events from this list only; the person's own event list is left as it
   * was.
   */
  public void remove(Person person) {
    for (Event event : person.getEvents()) {
      events.removeIf(e -> (e == event) || ((event.getId() > 0) && (e.getId() == event.getId())));
    }
  }

  @Override
  public Iterator<Event> iterator() {
    return events.iterator();
  }
}
