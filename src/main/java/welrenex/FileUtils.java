/*
 * Stores video content for a url in a small rotating set of files under a cache directory, and
 * deletes files and directory trees. getCacheFile first calls nextIndex. Under a class lock,
 * nextIndex picks the cache directory on its first call, empties it, makes sure it exists and
 * advances a shared counter. writeFile then names the file from the package, that index and an
 * optional .mp4 suffix. cacheDir and counter are static, so all callers share one directory and
 * one rotation.
 */
package welrenex;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.SneakyThrows;

public class FileUtils {
    private static final Logger log = LoggerFactory.getLogger(VastAdRenderer.class);
    
    private static int counter = 0;
    private static File cacheDir = null;
    
    /**
     * With maxIndex 3, successive calls get indices 1, 2, 3, 1, 2, and so on. FileOutputStream
     * truncates an existing file, so old files are overwritten rather than added. With a maxIndex
     * of 0 or less, every call gets index 1.
     */
    public static File getCacheFile( final Context context, final String url, final int maxIndex ) {
        final int iterator = nextIndex(context, maxIndex);
        return writeFile( context, url, iterator );
    }

    /**
     * The name the video renderers use for {@link #getCacheFile}. A failed download or write is
     * thrown as the IOException it is.
     */
    public static File cacheVideo( final Context context, final String url, final int maxIndex ) throws IOException {
        return getCacheFile( context, url, maxIndex );
    }
    
    // Sets up the cache directory on first use and rotates the file index between 1 and maxIndex.
    private static synchronized int nextIndex(final Context context, final int maxIndex ) {
        log.debug("VIDEOCACHE doInit");
        if( cacheDir==null ) {
            // External storage is used only when the write permission is held and the SDK level is
            // below 16. Every other case uses the app's internal cache directory.
            if (PermissionChecker.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT < 16) {
                cacheDir = new File( Environment.getExternalStorageDirectory().getPath() + "/imd/ads/videos" );
            } else {
                cacheDir = new File( context.getCacheDir().getPath() + "/imd/ads/videos" );
            }
            // Runs only when cacheDir is first set, so files already in that directory are removed
            // before the rotation starts at 1.
            clearCache();
        }
        // clearCache deletes the directory itself, so it has to be created again here.
        if( !cacheDir.exists() && !cacheDir.isDirectory() ) {
            log.debug("VIDEOCACHE cacheDir.mkDirs");
            cacheDir.mkdirs();
        }
        if( counter >= maxIndex ) {
            log.debug("VIDEOCACHE increment started over");
            counter = 1;
        } else {
            counter++;
        }
        return counter;
    }
    
    @SneakyThrows
    private static File writeFile( final Context context, final String url, final int iterator ) {
        log.debug("VIDEOCACHE writeFile");
        // The .mp4 suffix is kept only when the url ends in .mp4, ignoring case. For example,
        // index 2 and a url ending in ".MP4" give <package>-video-cache-file-2.mp4.
        final File ret = new File(cacheDir, context.getPackageName() + "-video-cache-file-" + iterator + (url.toLowerCase().endsWith(".mp4") ? ".mp4" : ""));
        StreamWriter.write(new FileOutputStream(ret), url);
        log.debug("VIDEOCACHE writeFile DONE");
        return ret;
    }

    /**
     * Returns false while cacheDir is still null, that is, before the first nextIndex call.
     */
    public static boolean clearCache(){
        log.debug("VIDEOCACHE deleteWHOLE");
        return deleteRecursive( cacheDir );
    }
    
    /**
     * Deletes children depth-first, before the entry itself. It stops and returns false at the
     * first child that cannot be deleted, and it also returns false for null.
     */
    public static boolean deleteRecursive(final File fileOrDirectory) {
        log.debug("VIDEOCACHE delete " + fileOrDirectory );
        if( fileOrDirectory != null ) {
            if (fileOrDirectory.isDirectory()) {
                final String[] fileList = fileOrDirectory.list();
                for (int i = 0; i < fileList.length; i++) {
                    if(!deleteRecursive(new File(fileOrDirectory, fileList[i]))) {
                        return false;
                    }
                }
            }
            fileOrDirectory.setWritable( true );
            final boolean deleted = fileOrDirectory.delete();
            if (!deleted) {
                // A failed delete is scheduled again for when the JVM exits, but the method still
                // reports false.
                fileOrDirectory.deleteOnExit();
            }
            return deleted;
        }
        return false;
    }

    /**
     * The name the video renderers use for {@link #deleteRecursive}.
     */
    public static boolean delete(final File fileOrDirectory) {
        return deleteRecursive( fileOrDirectory );
    }
}
