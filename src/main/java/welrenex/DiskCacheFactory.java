package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches kept on disk, one file per key in a directory that is created when first written. They
 * keep nothing in memory, so several caches over the same directory, or a new cache after a
 * restart, see the same entries.
 */
public final class DiskCacheFactory {
	private static final Logger LOG = LoggerFactory.getLogger(DiskCacheFactory.class);

	/** One lock per directory, shared by every cache over it. */
	private static final Map<String, Object> LOCKS = new HashMap<String, Object>();

	private DiskCacheFactory() {
	}

	/**
	 * A store of Java-serialized values whose file names are the keys as given.
	 */
	public static Cache<String, Serializable> create(File dir) {
		// A bound of 0 turns size trimming off.
		return create(dir, 0);
	}

	/**
	 * Like {@link #create(File)}, keeping the files together at most maxBytes long.
	 */
	public static Cache<String, Serializable> create(File dir, long maxBytes) {
		// No key converter, so each key is used as the file name unchanged.
		return new DiskCache<Serializable>(dir, null, new JavaSerialization(), 0, maxBytes);
	}

	/**
	 * A store whose file names are keys.encode(key) and whose files hold the bytes
	 * values.encode(value) returns.
	 */
	public static <V> Cache<String, V> open(File dir, CacheSerializerWrapper<String> keys, Converter values) {
		// Both bounds are 0, so trim never deletes anything.
		return new DiskCache<V>(dir, keys, values, 0, 0);
	}

	/**
	 * Like {@link #open(File, CacheSerializerWrapper, Converter)}, within the bounds of limit.
	 */
	public static <V> Cache<String, V> open(File dir, CacheSerializerWrapper<String> keys, CacheLimit limit,
			Converter values) {
		return new DiskCache<V>(dir, keys, values, limit.getMaxEntries(), limit.getMaxBytes());
	}

	/**
	 * Keyed by absolute path, so caches opened through relative and absolute forms of one path
	 * share a lock. Entries are never removed. The lock only coordinates threads in this process.
	 */
	private static Object lockFor(File dir) {
		synchronized (LOCKS) {
			String path = dir.getAbsolutePath();
			Object lock = LOCKS.get(path);
			if (lock == null) {
				lock = new Object();
				LOCKS.put(path, lock);
			}
			return lock;
		}
	}

	/**
	 * Values as their Java serialized bytes.
	 */
	private static final class JavaSerialization implements Converter<byte[], Serializable> {

		@Override
		public Serializable decode(byte[] bytes) throws LoadException {
			try {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
				try {
					return (Serializable) in.readObject();
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new LoadException("cannot read stored value", e);
			} catch (ClassNotFoundException e) {
				throw new LoadException("cannot read stored value", e);
			}
		}

		@Override
		public byte[] encode(Serializable value) throws LoadException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				// Closing flushes the object stream's buffered bytes. Calling toByteArray before
				// this could return a truncated value.
				out.close();
				return bytes.toByteArray();
			} catch (IOException e) {
				throw new LoadException("cannot store value", e);
			}
		}
	}

	private static final class DiskCache<V> implements Cache<String, V> {
		private static final String TEMP_SUFFIX = ".tmp";

		private final File dir;
		private final Converter<Object, String> keys;
		private final Converter<Object, Object> values;
		private final int maxEntries;
		private final long maxBytes;
		private final Object lock;

		@SuppressWarnings("unchecked")
		DiskCache(File dir, Converter<Object, String> keys, Converter values, int maxEntries, long maxBytes) {
			this.dir = dir;
			this.keys = keys;
			this.values = values;
			this.maxEntries = maxEntries;
			this.maxBytes = maxBytes;
			this.lock = lockFor(dir);
		}

		@Override
		@SuppressWarnings("unchecked")
		public V get(String key) throws AdException {
			byte[] bytes;
			synchronized (lock) {
				File file = fileFor(key);
				// A missing file or directory reads as absent, not as an error.
				if (!file.isFile()) {
					return null;
				}
				try {
					bytes = read(file);
				} catch (IOException e) {
					throw new AdException("cannot read " + file, e);
				}
			}
			// Decoded outside the lock, so slow deserialization does not hold up other callers on
			// the same directory.
			return (V) values.decode(bytes);
		}

		@Override
		public boolean contains(String key) {
			synchronized (lock) {
				return fileFor(key).isFile();
			}
		}

		@Override
		public void put(String key, V value) throws AdException {
			// A null value removes the key, so get then returns null, as for a key never stored.
			if (value == null) {
				remove(key);
				return;
			}
			// Encoded before taking the lock. An encoding failure leaves the directory untouched.
			byte[] bytes = (byte[]) values.encode(value);
			synchronized (lock) {
				File file = fileFor(key);
				// The temp file sits in the same directory, so renameTo does not cross file
				// systems.
				File temp = new File(dir, file.getName() + TEMP_SUFFIX);
				try {
					// The directory is created on the first write only.
					if (!dir.isDirectory() && !dir.mkdirs()) {
						throw new IOException("cannot create directory");
					}
					// The whole value goes to the temp file first, then is renamed. A reader under
					// the lock never sees a half-written entry, and a failed write leaves the old
					// file in place.
					write(temp, bytes);
					if (!temp.renameTo(file)) {
						throw new IOException("cannot rename " + temp);
					}
				} catch (IOException e) {
					// Drops a partly written temp file so a failed put leaves no stray file.
					temp.delete();
					throw new AdException("cannot write " + file, e);
				}
				// Trimmed inside the same lock after the rename, so the new file counts toward the
				// bounds.
				trim(file);
			}
		}

		@Override
		public void remove(String key) throws AdException {
			synchronized (lock) {
				File file = fileFor(key);
				// Removing a key that has no file is not an error.
				if (file.exists() && !file.delete()) {
					throw new AdException("cannot delete " + file);
				}
			}
		}

		@Override
		public void clear() throws AdException {
			synchronized (lock) {
				// Deletes every regular file in the directory, subdirectories excepted. Stops at
				// the first file it cannot delete, leaving the rest.
				for (File file : files()) {
					if (!file.delete()) {
						throw new AdException("cannot delete " + file);
					}
				}
			}
		}

		@Override
		public void close() {
			// Files are opened and closed within each call, so nothing stays open.
		}

		private File fileFor(String key) throws LoadException {
			return new File(dir, keys == null ? key : String.valueOf(keys.encode(key)));
		}

		private List<File> files() {
			// listFiles gives null when the directory does not exist or cannot be listed. That
			// counts as empty.
			File[] listed = dir.listFiles();
			List<File> files = new ArrayList<File>();
			if (listed != null) {
				for (File file : listed) {
					if (file.isFile()) {
						files.add(file);
					}
				}
			}
			return files;
		}

		/**
		 * Deletes the least recently written files until the directory is within its bounds;
		 * the file just written goes last.
		 */
		private void trim(final File written) {
			// Zero or negative on both bounds means unbounded.
			if (maxEntries <= 0 && maxBytes <= 0) {
				return;
			}
			List<File> files = files();
			long total = 0;
			for (File file : files) {
				total += file.length();
			}
			// The written file sorts last and the others go oldest first. With maxEntries 2 and
			// files A (older), B and new C, only A is deleted. With maxBytes 100 and C alone 150
			// bytes, all files end up deleted, C last.
			Collections.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.equals(written) != b.equals(written)) {
						return a.equals(written) ? 1 : -1;
					}
					return Long.compare(a.lastModified(), b.lastModified());
				}
			});
			int count = files.size();
			for (File file : files) {
				boolean tooMany = maxEntries > 0 && count > maxEntries;
				boolean tooBig = maxBytes > 0 && total > maxBytes;
				if (!tooMany && !tooBig) {
					break;
				}
				// The length is read before deleting, since a deleted file reports 0.
				long length = file.length();
				if (file.delete()) {
					count--;
					total -= length;
				} else {
					// An undeleted file keeps counting toward the totals, so the loop moves on to
					// the next one.
					LOG.warn("cannot delete " + file);
				}
			}
		}

		private static byte[] read(File file) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				// The length only sizes the buffer. The loop reads to end of stream regardless.
				ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		}

		private static void write(File file, byte[] bytes) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
	}
}
