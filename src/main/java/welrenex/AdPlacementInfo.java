/*
 * Holds the extra values of an ad placement request: a preferred network, an ad unit, a short TTL
 * in seconds, a montage code and a customer id. Each is set once in the constructor and read
 * through a getter, while the other four constructor arguments go to GeneralRequest.
 */
package welrenex;

public class AdPlacementInfo extends GeneralRequest {

  public AdPlacementInfo(String preferredNetwork, String adUnitID, int sessionTimeoutMS, String responseString,
      String welreNexVersion, String adUnit, int shortTTLSeconds, String montageCode, String customerId) {
    // The superclass receives adUnitID, not adUnit; the two are stored separately.
    super(adUnitID, sessionTimeoutMS, responseString, welreNexVersion);
    this.preferredNetwork = preferredNetwork;
    this.adUnit = adUnit;
    this.shortTTLSeconds = shortTTLSeconds;
    this.montageCode = montageCode;
    this.customerId = customerId;
  }

  private final String preferredNetwork;
  public String getPreferredNetwork() {
    return preferredNetwork;
  }
  
  private final String adUnit;
  public String getAdUnit() {
    return adUnit;
  }
  
  private final int shortTTLSeconds;
  public int getShortTTLSeconds() {
    return shortTTLSeconds;
  }

  private final String montageCode;
  public String getMontageCode() {
    return montageCode;
  }

  private final String customerId;
  public String getCustomerId() {
    return customerId;
  }
}
