package welrenex;

/**
 * A parsed VAST ad under the name OmsdkVerifications uses for its verification entries
 * ({@code VastAd.AdVerification}); see {@link VastConfig}.
 */
public class VastAd extends VastConfig {
}
