package welrenex;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A queue of jobs kept on disk in two parts: the order, as a persistent list of numeric ids, and
 * each job's body, in a cache keyed by its id. Jobs added in this process are also held in memory
 * under their id, so a job whose stored form keeps only part of it (a config update keeps only its
 * placement id) runs in this process as it was added; a job read back from the cache is held the
 * same way, so the runner always sees one instance per id and can remove the jobs it completed.
 * An id whose body is missing or unreadable is dropped when reached.
 */
public class JobQueue<T> extends AbstractQueue<T> {
	private static final Logger log = LoggerFactory.getLogger(JobQueue.class);

	private final PersistentQueue<Long> ids;
	private final Cache<String, T> bodies;
	private final Map<Long, T> jobs = new HashMap<Long, T>();
	/**
	 * The highest id handed out so far. It starts at the largest stored id, so ids created after a
	 * restart never collide with queued ones. An empty store starts new ids at 1.
	 */
	private long lastId;

	public JobQueue(PersistentQueue<Long> ids, Cache<String, T> bodies) {
		this.ids = ids;
		this.bodies = bodies;
		for (Long id : ids) {
			if (id != null && id > lastId) {
				lastId = id;
			}
		}
	}

	/**
	 * Stores the body under a new id, then appends the id. If the body cannot be stored the job
	 * still runs in this process, but does not outlive it.
	 */
	@Override
	public synchronized boolean offer(T job) {
		if (job == null) {
			throw new NullPointerException("<JobQueue>, null job");
		}
		// The id is taken before the store, so a failed store still uses it up.
		long id = ++lastId;
		try {
			bodies.put(key(id), job);
		} catch (AdException e) {
			log.error("Could not store job " + id, e);
		}
		// Held in memory whether or not storing worked, so this process runs the job as it was
		// added.
		jobs.put(id, job);
		// The id is appended only after the body is stored.
		ids.offer(id);
		return true;
	}

	@Override
	public synchronized T poll() {
		Long id;
		while ((id = ids.peek()) != null) {
			T job = load(id);
			// poll forgets the id before returning, so the body is deleted too. A polled job is
			// not kept on disk.
			forget(id);
			if (job != null) {
				return job;
			}
		}
		return null;
	}

	@Override
	public synchronized T peek() {
		Long id;
		while ((id = ids.peek()) != null) {
			T job = load(id);
			if (job != null) {
				return job;
			}
			// peek drops only ids without a body; the head it returns stays queued.
			forget(id);
		}
		return null;
	}

	/**
	 * Removes a job given back by this queue (compared by identity, then by equals), both its id
	 * and its stored body.
	 */
	@Override
	public synchronized boolean remove(Object o) {
		Long found = null;
		for (Map.Entry<Long, T> entry : jobs.entrySet()) {
			// Identity first: when two equal jobs sit under different ids, the exact instance
			// given back is the one removed.
			if (entry.getValue() == o) {
				found = entry.getKey();
				break;
			}
		}
		if (found == null) {
			for (Map.Entry<Long, T> entry : jobs.entrySet()) {
				if (entry.getValue() != null && entry.getValue().equals(o)) {
					found = entry.getKey();
					break;
				}
			}
		}
		if (found == null) {
			return false;
		}
		forget(found);
		return true;
	}

	@Override
	public synchronized int size() {
		// Counts ids, including ones whose body is missing and not yet reached.
		return ids.size();
	}

	/**
	 * Iterates in queue order over the jobs present now, dropping ids that have no body; the
	 * iterator's remove takes that job out of the queue.
	 */
	@Override
	public synchronized Iterator<T> iterator() {
		final List<Long> order = new ArrayList<Long>();
		final List<T> snapshot = new ArrayList<T>();
		for (Long id : ids) {
			T job = load(id);
			if (job == null) {
				// Iterating drops bodiless ids from the store as a side effect.
				forget(id);
			} else {
				order.add(id);
				snapshot.add(job);
			}
		}
		return new Iterator<T>() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < snapshot.size();
			}

			@Override
			public T next() {
				if (!hasNext()) {
					throw new java.util.NoSuchElementException();
				}
				return snapshot.get(next++);
			}

			@Override
			public void remove() {
				if (next == 0) {
					throw new IllegalStateException();
				}
				// Takes the queue's lock, because the iterator may still be used after iterator()
				// has returned.
				synchronized (JobQueue.this) {
					forget(order.get(next - 1));
				}
			}
		};
	}

	/**
	 * The job for id: the one held in memory, else the stored body (then held), else null.
	 */
	private T load(Long id) {
		T job = jobs.get(id);
		if (job != null) {
			return job;
		}
		try {
			job = bodies.get(key(id));
		} catch (AdException e) {
			log.error("Could not read job " + id, e);
			job = null;
		}
		if (job != null) {
			// Held so later loads return this same instance, which remove finds by identity.
			jobs.put(id, job);
		} else {
			log.warn("No stored job for id " + id + ", dropping it");
		}
		return job;
	}

	/**
	 * Takes id out of the order, the memory and the cache.
	 */
	private void forget(Long id) {
		ids.remove(id);
		jobs.remove(id);
		try {
			bodies.remove(key(id));
		} catch (AdException e) {
			log.error("Could not delete job " + id, e);
		}
	}

	private static String key(long id) {
		return String.valueOf(id);
	}
}
