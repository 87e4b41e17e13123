package welrenex;

/**
 * What an AdFactory creates: a loaded network ad (LoadedAd2) or a NoAd.
 */
public interface Ad {

}
