package welrenex;

/**
 * An ad network module's ad factory: the factory a network's AdSource hands the engine, which
 * creates that network's ads through the network's SDK. VungleAdapter logs under this name.
 */
public interface AdNetworkAdapter extends AdFactory {

}
