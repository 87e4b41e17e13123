package welrenex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ad unit lists in the {"types": [...]} form of the property store. */
@RunWith(RobolectricTestRunner.class)
public class NamedTypesSerializerTest {

    private static void assertSameUnit(AdUnit expected, AdUnit actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        assertEquals(expected.getKey(), actual.getKey());
        assertEquals(expected.getMinWidth(), actual.getMinWidth());
        assertEquals(expected.getMinHeight(), actual.getMinHeight());
        assertEquals(expected.getTags(), actual.getTags());
        assertEquals(expected.getRank(), actual.getRank());
        assertEquals(expected.getRetries(), actual.getRetries());
        assertEquals(expected.getMaxRetries(), actual.getMaxRetries());
        assertEquals(expected.isEnabled(), actual.isEnabled());
        assertEquals(expected.getDelayMs(), actual.getDelayMs());
        assertEquals(expected.getTimeoutMs(), actual.getTimeoutMs());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void adUnitsComeBackFromTheirJson() {
        List<AdUnit> units = Arrays.asList(
                new AdUnit(320, 7, "account-7", 2, 30, Arrays.asList(4, 5), 3, 90, 80, true, 2, 4),
                new AdUnit(728, 9, "account-9", 1, 60, Collections.<Integer>emptyList(), 1, 100, 100, false, 1, 1));
        NamedTypesSerializer serializer = new NamedTypesSerializer();

        List<AdUnit> back = (List<AdUnit>) serializer.decode(serializer.encode(units));

        assertEquals(2, back.size());
        assertSameUnit(units.get(0), back.get(0));
        assertSameUnit(units.get(1), back.get(1));
    }

    @Test
    public void missingGroupFieldsReadAsOne() {
        String json = "{\"types\":[{\"partnerAdSourceAccountId\":\"a\",\"adTypePriority\":[2],"
                + "\"firstPercentage\":50,\"subsequentPercentage\":60,\"partnerAdSourceId\":3,\"priority\":1,"
                + "\"refreshInterval\":20,\"sourceTypeID\":300,\"kitkatRMEnable\":false,\"triggerID\":4}]}";

        AdUnit unit = new NamedTypesSerializer().fromJson(json).get(0);

        assertEquals(1, unit.getDelayMs());
        assertEquals(1, unit.getTimeoutMs());
        assertEquals(Arrays.asList(2), unit.getTags());
    }
}
