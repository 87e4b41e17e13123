package welrenex;

/**
 * An item bound to an Activity's lifecycle by the injecting activities (a DisplayListener, for
 * example).
 */
public interface AdItem {

}
