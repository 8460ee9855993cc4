/*
 * Tests ResponseParser on JSON strings built in the test. The first test parses a bulk response
 * with one image ad, one config command, one slot entry and a media config. It then reparses the
 * ad from its stored rawResponse, writes the config back through ConfigSnapshot.toJson and parses
 * each part again to check the round trip. The second test covers the three ad-check answers
 * chosen by act, and the ResponseParseException codes for an unknown act and an unknown command
 * op.
 */
package app.ad.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.ad.error.data.AdTag;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.parse.ResponseParseException;
import app.ad.error.response.AdResponse;

import com.adkit.sdk.core.ConfigSnapshot;
import com.adkit.sdk.core.model.ConfigCommand;
import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    /**
     * One image ad (ct 2) for slot-1 with cid 42, crid 7, a 5000 ms duration and one resource URL.
     * The assertions below read these values back.
     */
    private static final String AD = "{\"cid\":42,\"crid\":7,\"ct\":2,\"sz\":{\"t\":0,\"w\":320,\"h\":180},"
            + "\"res\":{\"u\":\"https://ad-server.example/img/42.png\"},\"rs\":[],\"dur\":5000,\"exp\":4102444800000,"
            + "\"imp\":{\"id\":1},\"vimp\":{\"id\":2,\"c\":1,\"ms\":1000,\"r\":0.5},\"sl\":[{\"id\":\"slot-1\"}]}";
    /**
     * Wraps AD with one op 0 command for the same item, a slot entry giving it weight 2.0, and a
     * media config whose slot allows format code 1 and whose sn is true.
     */
    private static final String BULK = "{\"ads\":[" + AD + "],"
            + "\"cc\":[{\"op\":0,\"cid\":42,\"crid\":7,\"v\":1700000000000}],"
            + "\"ss\":[{\"sl\":\"slot-1\",\"e\":[{\"cid\":42,\"crid\":7,\"w\":2.0}]}],"
            + "\"mcfg\":{\"ds\":[{\"sl\":\"slot-1\",\"af\":[1],\"ac\":false,\"sr\":0.0}],\"sn\":true,\"rmcl\":false}}";

    @Test
    public void bulkResponseParsesAndItsStoredFormsReadBack() throws Exception {
        ResponseParser parser = new ResponseParser();
        ParsedResponse parsed = parser.parse(BULK);
        Ad ad = parsed.ads.get(0);
        // The item pairs cid 42 with crid 7.
        assertEquals(new AdItem(42, 7), ad.item);
        assertEquals(CreativeType.IMAGE, ad.creativeType);
        assertEquals("https://ad-server.example/img/42.png", ad.resource.url);
        assertEquals(Integer.valueOf(5000), ad.durationMs);
        assertEquals("slot-1", ad.slots.get(0).slotId);

        // Parsing the stored raw form must give back the same item, URL and raw text, so a saved
        // ad reads back unchanged.
        Ad stored = parser.parseResponse(ad.rawResponse);
        assertEquals(ad.item, stored.item);
        assertEquals(ad.resource.url, stored.resource.url);
        assertEquals(ad.rawResponse, stored.rawResponse);

        ConfigCommand command = parsed.commands.get(0);
        // Op 0 maps to the first ConfigCommand.Type constant.
        assertEquals(ConfigCommand.Type.values()[0], command.type);
        Map<AdItem, Long> playable = new HashMap<>();
        playable.put(command.item, command.value);
        // Stores the command's value keyed by its item, together with the parsed slot entries and
        // media config, in the saved JSON form. The cc, ss and mcfg parts are then read back from
        // it.
        String json = new ConfigSnapshot(playable, parsed.slotEntries, parsed.mediaConfig).toJson().value;
        JSONObject written = new JSONObject(json);
        List<ConfigCommand> commands = parser.parseConfigCommands(written.getJSONArray("cc"));
        assertEquals(new AdItem(42, 7), commands.get(0).item);
        assertEquals(Long.valueOf(1700000000000L), commands.get(0).value);
        List<AdTag> tags = parser.parseSlotEntries(written.getJSONArray("ss")).get("slot-1");
        assertEquals(new AdItem(42, 7), tags.get(0).item);
        assertEquals(2.0, tags.get(0).weight, 0);
        // Format code 1 in af reads back as the second FiveAdFormat constant, and sn true reads
        // back as errorReportsEnabled.
        assertEquals(FiveAdFormat.values()[1], parser.parseMediaConfig(written.getJSONObject("mcfg")).slotConfigs.get(0).formats.get(0));
        assertTrue(parser.parseMediaConfig(written.getJSONObject("mcfg")).errorReportsEnabled);
    }

    @Test
    public void adCheckResponsesAndUnknownCodes() throws Exception {
        ResponseParser parser = new ResponseParser();
        // act picks the answer: 0 carries a fresh ad, 1 names a cached item by cid and crid with
        // no ad body, and 2 means no ad.
        assertEquals(AdResponse.Type.FRESH, parser.parse("{\"act\":0,\"ad\":" + AD + "}").type);
        ParsedResponse cached = parser.parse("{\"act\":1,\"cid\":42,\"crid\":7}");
        assertEquals(new AdItem(42, 7), cached.cachedItem);
        assertNull(cached.freshAd);
        assertEquals(AdResponse.Type.NONE, parser.parse("{\"act\":2}").type);
        try {
            // 9 is not a known act value, so parse must throw with the specific error code instead
            // of returning.
            parser.parse("{\"act\":9}");
            fail();
        } catch (ResponseParseException e) {
            assertEquals(AdErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE, e.errorCode);
        }
        try {
            // An unknown op inside cc is rejected the same way, with its own error code.
            parser.parse("{\"cc\":[{\"op\":7,\"cid\":1,\"crid\":1}]}");
            fail();
        } catch (ResponseParseException e) {
            assertEquals(AdErrorCode.ENUM_UNKNOWN_OPERATION_TYPE, e.errorCode);
        }
    }
}
