package welrenex;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A FIFO queue kept in a {@link QueueStorage}: the list is read once when the queue is built and
 * the whole list is saved after every change, so a queue built anew over the same storage holds
 * the same elements in the same order. A failed save is logged and the queue keeps working in
 * memory.
 */
public class PersistentQueue<E> extends AbstractQueue<E> {
	private static final Logger log = LoggerFactory.getLogger(PersistentQueue.class);

	private final QueueStorage<LinkedList<E>> storage;
	private final LinkedList<E> items;

	public PersistentQueue(QueueStorage<LinkedList<E>> storage) {
		this.storage = storage;
		LinkedList<E> stored = storage.load();
		// The loaded list is copied, so later changes do not touch the list the storage returned.
		this.items = stored != null ? new LinkedList<E>(stored) : new LinkedList<E>();
	}

	@Override
	public synchronized boolean offer(E e) {
		// Nulls are refused because poll and peek use null to mean the queue is empty.
		if (e == null) {
			throw new NullPointerException("<PersistentQueue>, null element");
		}
		items.addLast(e);
		save();
		return true;
	}

	@Override
	public synchronized E poll() {
		E head = items.pollFirst();
		// Only an actual removal is saved, so polling an empty queue writes nothing.
		if (head != null) {
			save();
		}
		return head;
	}

	@Override
	public synchronized E peek() {
		return items.peekFirst();
	}

	@Override
	public synchronized boolean remove(Object o) {
		boolean removed = items.remove(o);
		if (removed) {
			save();
		}
		return removed;
	}

	@Override
	public synchronized int size() {
		return items.size();
	}

	/**
	 * Iterates over a copy taken now; the iterator's remove takes that element out of the queue.
	 */
	@Override
	public synchronized Iterator<E> iterator() {
		// The snapshot is taken under the lock, so iterating never sees a concurrent change.
		final Iterator<E> copy = new ArrayList<E>(items).iterator();
		return new Iterator<E>() {
			private E last;

			@Override
			public boolean hasNext() {
				return copy.hasNext();
			}

			@Override
			public E next() {
				last = copy.next();
				return last;
			}

			@Override
			public void remove() {
				// remove before next, or twice for one element, is refused as Iterator requires.
				if (last == null) {
					throw new IllegalStateException();
				}
				// This removes the first element equal to it and saves the queue.
				PersistentQueue.this.remove(last);
				last = null;
			}
		};
	}

	private void save() {
		try {
			// The storage gets a copy, never the live list.
			storage.save(new LinkedList<E>(items));
		} catch (AdException e) {
			log.error("Could not save queue", e);
		}
	}
}
