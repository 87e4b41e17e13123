package welrenex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clears the cached schemas when the placement's config version differs from the one seen last,
 * so that new schema addresses or contents are fetched. The version seen last is kept in a file
 * beside the schema cache.
 */
public class ConfigInvalidator {

	private static final Logger log = LoggerFactory.getLogger(ConfigInvalidator.class);

	private final AdConfig3 context;
	private final ValueProvider<String> configKey;

	public ConfigInvalidator(AdConfig3 context, ValueProvider<String> configKey) {
		this.context = context;
		this.configKey = configKey;
	}

	public void invalidate() {
		String key = configKey.get();
		File seen = new File(context.getFile("imd-cache"), "schema_config_key");
		// A null version leaves both the cache and the file alone. A missing or unreadable file
		// counts as a changed version.
		if (key == null || key.equals(read(seen))) {
			return;
		}
		log.debug("config version changed to " + key + ", clearing cached schemas");
		// The cache is cleared before the new version is written. If the write fails, the next
		// call sees a change and clears again.
		SchemaCacheFactory.create(context).clear();
		try {
			OutputStream out = new FileOutputStream(seen);
			try {
				out.write(key.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			log.error("couldn't keep the config version", e);
		}
	}

	private static String read(File file) {
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				// The whole file is read. The loop is needed because read may return fewer bytes
				// than asked, and it stops early if the file has shrunk.
				byte[] content = new byte[(int) file.length()];
				int n = 0;
				while (n < content.length) {
					int read = in.read(content, n, content.length - n);
					if (read < 0) {
						break;
					}
					n += read;
				}
				return new String(content, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable file reads as no version, which the caller treats as a change.
			return null;
		}
	}
}
