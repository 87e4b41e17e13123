package welrenex;

/**
 * The OMID verification helpers under the name the VAST renderer uses; see
 * {@link OmsdkVerifications}.
 */
public class AdVerifications extends OmsdkVerifications {
}
