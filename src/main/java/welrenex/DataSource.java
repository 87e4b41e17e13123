package welrenex;

/**
 * Supplies the ad unit an ad source reads its parameters from. The supplier re-reads the unit
 * from the placement state on every call.
 */
public interface DataSource {

	/**
	 * Returns the supplier, not the unit, so each get reads the current placement state.
	 */
	ConfigProvider<AdUnit> fetchResponse();
}
