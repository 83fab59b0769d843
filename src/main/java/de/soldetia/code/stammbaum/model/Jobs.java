/*
 * Keeps the global list of Job records and keeps each Person's job list in step with it. Adding
 * registers the job on its person and then appends it here. Removing by index takes the job from
 * the person first, then removes the matching entry from this list.
 */
package de.soldetia.code.stammbaum.model;

import de.soldetia.code.stammbaum.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Jobs implements Iterable<Job> {

  private List<Job> jobs;


  public Jobs() {
    jobs = new ArrayList<>();
  }

  /**
   * Uses the given list as is; each job's person must already be in App.persons, because addJob is
   * called on the lookup result.
   */
  public Jobs(List<Job> jobs) {
    this.jobs = jobs;
    for (Job j : jobs) {
      Person p = App.persons.getById(j.getPersonId());
      p.addJob(j);
    }
  }

  public int getLastId() {
    // Returns the id of the last element, not the maximum; an empty list gives 0.
    if (jobs.size() > 0) return jobs.get(jobs.size() - 1).getId();
    else return 0;
  }

  public Job get(int index) {
    return jobs.get(index);
  }

  public void add(Job job) {
    job.getPerson().addJob(job);
    jobs.add(job);
  }

  public Job remove(Person person, int index) {
    Job job = person.removeJob(index);
    // Matches by identity, or by equal id when the id is positive, so unsaved jobs are only
    // matched by identity.
    if (job != null) jobs.removeIf(j -> (j == job) || ((job.getId() > 0) && (j.getId() == job.getId())));
    return job;
  }

  /**
   * Removes only from this list; the person's job list keeps its entries.
   */
  public void remove(Person person) {
    for (Job job : person.getJobs()) {
      jobs.removeIf(j -> (j == job) || ((job.getId() > 0) && (j.getId() == job.getId())));
    }
  }

  @Override
  public Iterator<Job> iterator() {
    return jobs.iterator();
  }
}
