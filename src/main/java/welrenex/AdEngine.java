/*
 * Contract for engines that turn a request entry into an ad load result.
 */
package welrenex;

public interface AdEngine<T extends SchemaEntry> {
	AdLoadResult loadAd(T request, AdLoadCallback callback) throws RenderException;
}
