/*
 * Loads named image files from a cache folder chosen by the config and returns them as
 * ConfigSource objects. The static loadImage picks the folder, creates it if absent, reads the
 * file through config.loadConfig and turns a null result into an AdException. Each public provider
 * field is an anonymous TimeProvider whose loadAsObject calls loadImage with this instance's
 * config, a fixed file name and checkDebug false, so the debug folder is never used through them.
 */
package welrenex;

import java.io.File;

public class DemoImageLoader {

	private static final Logger log = LoggerFactory.getLogger(DemoImageLoader.class);
	/**
	 * The providers read this through the outer instance only when loadAsObject runs. They
	 * therefore see the value set in the constructor, even though field initializers run before
	 * the constructor body.
	 */
	private final AdConfig3 config;

	public DemoImageLoader(AdConfig3 config) {

		this.config = config;
	}
	
	public static ConfigSource loadImage(AdConfig3 config, String imageName, boolean checkDebug)
			throws AdException {
		
		File cacheDir;
		
		// The debug folder is used only when the config is in debug mode and checkDebug is true.
		// For example, debug on with checkDebug false still resolves the asset folder.
		if (!config.isDebug() || !checkDebug) {
			cacheDir = CachePaths.resolveDir("postitial-configuration/postitial-assets", config);
		} else {
			cacheDir = new File(config.getCacheDir().getPath() + "/postitial/images");
		}
	
		// The load stops here, instead of failing later on a missing file, only when the path is
		// still not a directory after mkdirs: a concurrent load may have just made it.
		if (!(cacheDir.mkdirs() || cacheDir.isDirectory())) {
				throw new AdException(
						"could not create path: " + cacheDir.getPath());

		}

		final File img = new File(cacheDir, imageName);

		// These calls only log permissions. The catch keeps a failing check, such as a
		// SecurityException, from stopping the load.
		try {
			log.info("can canRead: " + img.canRead());
			log.info("can canWrite: " + img.canWrite());
			log.info("can canExecute: " + img.canExecute());
		} catch (Exception e) {
			log.error("Exception file: " + e);
		}

		ConfigSource out = config.loadConfig(img);

		// Callers get either a non-null source or an AdException, never null.
		if (out == null) {

			throw new AdException("Could not load image: " + imageName);

		}

		return out;
	}

	public final ConfigProvider<ConfigSource> infoDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {

			return  loadImage(config,"info_demo",false);
		}
	};
	

	public final ConfigProvider<ConfigSource> closeImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {

			return  loadImage(config,"close",false);
		}
	};
	

	public final ConfigProvider<ConfigSource> soundDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {
		
			return  loadImage(config,"sound_demo",false);
		}
	};
	

	public final ConfigProvider<ConfigSource> rewindDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {

			return  loadImage(config,"rewind_demo",false);
		}
	};
	
	
	public final ConfigProvider<ConfigSource> pauseDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {
			
			return  loadImage(config,"pause_demo",false);
		}
	};
	
	
	public final ConfigProvider<ConfigSource> forwardDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {
			
			return  loadImage(config,"forward_demo",false);
		}
	};
	
	
	public final ConfigProvider<ConfigSource> soundOnDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {

			return  loadImage(config,"sound_on_demo",false);
		}
	};
	
	
	public final ConfigProvider<ConfigSource> playDemoImage = new TimeProvider() {
		
		@Override
		public ConfigSource loadAsObject() throws AdException {
		
			return  loadImage(config,"play_demo",false);
		}
	};
}
