/*
 * Narrows DataSource's fetchResponse to return ad unit configuration.
 */
package welrenex;

public interface AdConfigProvider extends DataSource {

	ConfigProvider<AdUnit> fetchResponse();

}
