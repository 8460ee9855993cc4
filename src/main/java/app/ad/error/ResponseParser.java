/*
 * Turns JSON text from the ad server and from stored files into the ad model objects. parse is the
 * entry point for server bodies and splits on the "act" key: an ad-check body fills only the
 * AdResponse part, and a bulk body fills the ads, commands, slot entries and media config.
 * parseResponse reads back one stored ad. parseConfigCommands, parseSlotEntries and
 * parseMediaConfig are public so stored config can be read part by part. Ad parsing descends from
 * parseAd through slots, layouts, content items and player specs, with small helpers that turn
 * optional keys into null or defaults and int codes into enum constants through enumOf. The class
 * has no fields, so every call works only on its argument.
 */
package app.ad.error;

/*
 * The JSON this parser reads. Enums are sent as int codes (the constant's ordinal unless noted);
 * an unknown code fails with the matching ENUM_UNKNOWN_* error. Keys marked ? may be left out.
 *
 * Bulk ad response (parse):
 *   {"ads":[AD...], "cc":[CMD...], "ss":[SLOTENTRIES...], "mcfg":MCFG}     (each key ?)
 * Ad-check response (parse):
 *   {"act":0,"ad":AD} fresh ad | {"act":1,"cid":42,"crid":7} stored item | {"act":2} none
 * Stored ad file <id>.response.json (parseResponse): one AD, as the server sent it.
 * Stored config file adcfg-<ms>.json: {"cc":[CMD...],"ss":[SLOTENTRIES...],"mcfg":MCFG}
 *
 * CMD          {"op":0|1,"cid":42,"crid":7,"v":<epoch ms>}   op 0 next playable time, 1 delete
 * SLOTENTRIES  {"sl":"<slot id>","e":[{"cid":42,"crid":7,"w":1.0}...]}
 * MCFG         {"ds":[{"sl":"<slot id>","af":[<FiveAdFormat ordinal>...],"ac":<ad check>,"sr":0.0}...],
 *               "sn":<error reports>,"rmcl":false,"wvm"?:[<int>...],"vw"?:{"moat":<bool>},
 *               "mbb"?:250000,"fv"?:false}
 * AD           {"cid":42,"crid":7,"ct":1 (CreativeType value: 1 movie, 2 image),
 *               "sz":{"t":<AdSizeType>,"w":320,"h":180}, "res":RES, "rs":[RES...], "dur":<ms>,
 *               "exp":<valid until, epoch ms>, "pt"?:0 full|1 partial cache, "mb"?:<partial bytes>,
 *               "to"?:<prefill s>, "mvr"?:0.5, "pkg"?:"<package>"|{"op":"a|o|n","v":[...]},
 *               "imp":TRIGGER, "vimp":TRIGGER,
 *               "tb"?:[{"tr":TRIGGER,"bt"?:<BeaconType code>,"u"?:["<url>"...]}...],
 *               "trk"?:[{"e":<TrackEvent>,"u":"<url>"}...],
 *               "moat"?:{"d"?:<any>,"tr"?:{"t":0 OnLoad|1 Impression,"u":"<url>","m"?:[{"k":"","v":""}...]}},
 *               "lt"?:0 until expired|1 until impression, "rp"?:<ReleasePolicy>, "rt"?:<RedirectType>,
 *               "au"?:"<app url>", "sl":[SLOT...], "szs"?:[{"sl":"<slot id>"}...]}
 * RES          {"u":"<url>","p"?:"<cache path, default the url>","perm"?:false,"n"?:"<name>"}
 * TRIGGER      {"id":1,"c"?:0 movie time|1 visible time,"ms"?:0,"r"?:0.0}
 * SLOT         {"id":"<slot id>", per format FiveAdFormat ordinal 0..7:
 *               "im"?,"vd"?,"ht"?,"tx"?,"bt"?,"ic"?,"mi"?,"mv"?: PART,
 *               "ec"?:{"m":<Mode>,"t"?:<EndCardType>,"dlg"?:{"ti","msg","pos","neg"},"html"?:HTML,
 *                      "it"?:{"ir":REGION,"cr":REGION}},
 *               "ly"?:{"ip":<Position>,"tp":<Position>}, "cl"?:LAYOUT,
 *               "st"?:{"v"?:SOUND,"a"?:SOUND}, "gs"?:{"b":{"m":0|1,"ct"?:<ms>}}, "cr"?:SPEC}
 * PART         {"rect"?:{"tlr","trr","brr":<Trigger>,"tls","trs","brs":<ratio>},
 *               "trk"?:{"t":<ms>,"a":<ButtonAction>},"ss"?:REGION}
 * SOUND        {"o"?:<forced bool>,"d"?:<default bool>}
 * REGION       {"l":0,"t":0,"w":320,"h":180}
 * HTML         {"w":320,"h":180,"html":"<markup>","rs"?:[RES...]}
 * LAYOUT       {"w":320,"h":180,"it":[{"c":CONTENT,"x","y","o","w","h","cd"?:COND}...],
 *               "hit"?:[{"t":<HitType>,"x","y","o","w","h","cd"?:COND,"u"?:"<url>"}...]}
 * CONTENT      {"t":<ContentType>, then by type: "tx":{"v","tc","bc","fw"?,"ml"?,"pd"?,"al"?,"fs"?} |
 *               "img":RES | "mv"?:{"cfg"?:REGION} | "html":HTML | "ls":{"it":[RES...],"lp","iv"} |
 *               "pg":{"bg":RES,"fg":RES} | "cd":{"tc","kc","pc","fc"} | "sc":{"bc"?,"it":[RES...]}}
 * COND         {"tm"?:{"t":<TimeType>,"s"?:<ms>,"e"?:<ms>},"ps"?:0,"ss"?:0}
 * SPEC         {"bg"?:"#000000","snd"?:{"m":<SoundMode>},"main":{"t":0,"ly"?:RECORD,"res"?:PLAYER},
 *               "sub":{"t":<SubPlayerType>,"ly"?:RECORD+{"hd"?:RES,"it"?:[BUTTON...],"en"?:bool},
 *               "res"?:PLAYER+{"ec"?:ENDCARD}}, "vm"?:{"mk"?:LAYOUT,"ly"?:LAYOUT},
 *               "im"?:{"mk"?:LAYOUT,"ly"?:LAYOUT}, "ls"?:{"ar":true,"o":0}}
 * RECORD       {"o"?:<OrientationMode>,"te"?,"di"?,"ak"?:<ActionKind>,"cb"?:<ClickBehavior>,
 *               "os"?:{"e":bool,"fd"?:<ms>},"ab"?:BTN,"mb"?:BTN,"sb"?:SEEK}
 * PLAYER       RECORD without "ak" + {"pl"?:LAYOUT,"ll"?:LAYOUT,"pi"?:RES,"li"?:RES}
 * BTN          {"c":ACTION,"p"?:SIZE,"a"?:<Anchor>,"tr"?:<ActionTrigger>}
 * ENDCARD      {"cc":ACTION,"rc":ACTION,"p"?:SIZE,"a"?:<Anchor>,"tr"?:<ActionTrigger>}
 * BUTTON       {"c":ACTION,"p"?:SIZE,"t":0 play|1 mute|2 replay}
 * ACTION       {"k":0 text|1 image,"res"?:RES,"tx"?:{"l","c","bg"}}
 * SIZE         {"pw","ph","lw","lh"}  ratios
 * SEEK         {"lg"?,"sk"?,"lb"?:[<LeftButton>...],"rb"?:[<RightButton>...],"bg"?,"tr"?:<ActionTrigger>}
 */

import app.ad.core.config.ControlsSpec;
import app.ad.core.config.LeftButton;
import app.ad.core.config.RightButton;
import app.ad.core.config.TimeoutSpec;
import app.ad.data.layout.ListContent;
import app.ad.error.data.ActionSpec;
import app.ad.error.data.AdTag;
import app.ad.error.data.TextSpec;
import app.ad.error.model.ActionButton;
import app.ad.error.model.ActionKind;
import app.ad.error.model.ActionTrigger;
import app.ad.error.model.Ad;
import app.ad.error.model.AdItem;
import app.ad.error.model.AdResource;
import app.ad.error.model.Anchor;
import app.ad.error.model.ButtonAction;
import app.ad.error.model.ClearPolicy;
import app.ad.error.model.ClickBehavior;
import app.ad.error.model.EndCardSpec;
import app.ad.error.model.ImageInfo;
import app.ad.error.model.LayoutState;
import app.ad.error.model.MainPlayerLayout;
import app.ad.error.model.MainPlayerResource;
import app.ad.error.model.MuteButton;
import app.ad.error.model.OrientationMode;
import app.ad.error.model.OverlayStyle;
import app.ad.error.model.Placement;
import app.ad.error.model.PlayerType;
import app.ad.error.model.RedirectType;
import app.ad.error.model.ReleasePolicy;
import app.ad.error.model.SubPlayerLayout;
import app.ad.error.model.SubPlayerResource;
import app.ad.error.model.VideoInfo;
import app.ad.error.model.beacon.BeaconEntry;
import app.ad.error.model.beacon.BeaconTrigger;
import app.ad.error.model.beacon.BeaconType;
import app.ad.error.model.beacon.TrackEvent;
import app.ad.error.model.beacon.TrackedBeacon;
import app.ad.error.model.content.CountdownContent;
import app.ad.error.model.content.ProgressContent;
import app.ad.error.model.html.HtmlContent;
import app.ad.error.model.layout.HitType;
import app.ad.error.parse.ResponseParseException;
import app.ad.error.response.AdResponse;
import app.ad.model.AdFlag;
import app.ad.model.AdFlagHolder;
import app.ad.model.SlotConfig;
import app.ad.model.MediaConfig;
import app.ad.spec.AdSize;
import app.ad.spec.layout.ContentType;
import app.ad.spec.layout.ItemCondition;
import app.ad.spec.layout.ItemContent;
import app.ad.spec.layout.LayoutItem;
import app.ad.spec.layout.LayoutSpec;
import app.ad.spec.layout.MovieConfig;
import app.ad.spec.layout.MovieRef;

import com.adkit.sdk.core.model.AudioSettingOverride;
import com.adkit.sdk.core.model.ConfigCommand;
import com.adkit.sdk.core.model.Hits.HitItem;
import com.adkit.sdk.core.model.VideoSettingOverride;
import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the ad server's responses and the stored ads and config into the model. Missing required
 * keys throw JSONException; unknown enum codes throw ResponseParseException.
 */
public class ResponseParser {

    /**
     * Parses a bulk ad response or an ad-check response (told apart by the "act" key).
     */
    public ParsedResponse parse(String body) throws JSONException, ResponseParseException {
        // The constructor throws JSONException when the text is not a JSON object, so a malformed
        // body fails before either branch is chosen.
        JSONObject object = new JSONObject(body);
        // Only the presence of "act" picks the ad-check form, not its value. A body that has "act"
        // is read as an ad-check response even if it also carries bulk keys, and those keys are
        // ignored.
        if (object.has("act")) {
            // The code is looked up as an ordinal of AdResponse.Type. A negative code, or one at
            // or beyond the number of constants, throws ResponseParseException with
            // ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE.
            AdResponse.Type type = enumOf(AdResponse.Type.values(), object.getInt("act"),
                    AdErrorCode.ENUM_UNKNOWN_AD_CHECK_RESPONSE_TYPE);
            // "ad" is read only for FRESH. For every other type it is never touched, so leaving it
            // out there is not an error.
            Ad freshAd = type == AdResponse.Type.FRESH ? parseAd(object.getJSONObject("ad")) : null;
            // For CACHED, "cid" and "crid" are read from the top-level object itself, not from a
            // nested object.
            AdItem cachedItem = type == AdResponse.Type.CACHED ? parseItem(object) : null;
            // The four bulk parts are passed as null. This is how a consumer of ParsedResponse
            // tells an ad-check result from a bulk one.
            return new ParsedResponse(type, freshAd, cachedItem, null, null, null, null);
        }
        // In the bulk form the ad list is never null. It is empty when "ads" is absent, unlike the
        // three parts below, which stay null.
        List<Ad> ads = new ArrayList<>();
        // optJSONArray yields null both when "ads" is missing and when its value is not an array,
        // so a non-array "ads" is read as no ads rather than as an error.
        JSONArray adArray = object.optJSONArray("ads");
        if (adArray != null) {
            for (int i = 0; i < adArray.length(); i++) {
                // Any ad that fails to parse throws out of the whole call, so no partial list is
                // ever returned.
                ads.add(parseAd(adArray.getJSONObject(i)));
            }
        }
        // has() followed by getJSONArray means an absent "cc" gives null, while a present but
        // non-array "cc" throws JSONException. The same pattern holds for "ss" and "mcfg" below,
        // so null means "not sent", as distinct from an empty list.
        List<ConfigCommand> commands = object.has("cc") ? parseConfigCommands(object.getJSONArray("cc")) : null;
        Map<String, List<AdTag>> entries = object.has("ss") ? parseSlotEntries(object.getJSONArray("ss")) : null;
        MediaConfig mediaConfig = object.has("mcfg") ? parseMediaConfig(object.getJSONObject("mcfg")) : null;
        // Type.NONE marks the bulk form here; freshAd and cachedItem are null.
        return new ParsedResponse(AdResponse.Type.NONE, null, null, ads, commands, entries, mediaConfig);
    }

    /**
     * Parses one stored ad, keeping its text as the ad's raw response.
     */
    public Ad parseResponse(String adJson) throws JSONException, ResponseParseException {
        // The raw response stored on the Ad is produced later by JSONObject.toString, so
        // whitespace from the stored file is not kept.
        return parseAd(new JSONObject(adJson));
    }

    /**
     * Commands keep the array order. One command with an unknown "op" fails the whole list.
     */
    public List<ConfigCommand> parseConfigCommands(JSONArray array) throws JSONException, ResponseParseException {
        List<ConfigCommand> commands = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject command = array.getJSONObject(i);
            // For example, op 1 maps to ConfigCommand.Type.values()[1]. A code outside the ordinal
            // range throws with ENUM_UNKNOWN_OPERATION_TYPE.
            ConfigCommand.Type type = enumOf(ConfigCommand.Type.values(), command.getInt("op"),
                    AdErrorCode.ENUM_UNKNOWN_OPERATION_TYPE);
            // An absent "v" gives a null Long rather than 0, so a command without a time can be
            // told apart from one at epoch 0. A present non-numeric "v" throws JSONException.
            Long value = command.has("v") ? Long.valueOf(command.getLong("v")) : null;
            // The item ids come from the command object itself, beside "op" and "v".
            commands.add(new ConfigCommand(type, parseItem(command), value));
        }
        return commands;
    }

    /**
     * No enum codes are read here, so only JSONException can be thrown.
     */
    public Map<String, List<AdTag>> parseSlotEntries(JSONArray array) throws JSONException {
        Map<String, List<AdTag>> entries = new HashMap<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject slot = array.getJSONObject(i);
            JSONArray tagArray = slot.getJSONArray("e");
            List<AdTag> tags = new ArrayList<>();
            for (int j = 0; j < tagArray.length(); j++) {
                JSONObject tag = tagArray.getJSONObject(j);
                // A missing "w" weighs 1.0, so entries without weights are equally likely.
                // AdSelector never chooses a candidate whose weight is 0 or less, so "w":0
                // excludes that item from the slot.
                tags.add(new AdTag(parseItem(tag), tag.optDouble("w", 1.0)));
            }
            // HashMap.put replaces the entry for the slot, so when a slot id appears twice, only
            // the later tag list is kept.
            entries.put(slot.getString("sl"), tags);
        }
        return entries;
    }

    /**
     * The media config; its JSON text is kept as json so it can be written back.
     */
    public MediaConfig parseMediaConfig(JSONObject object) throws JSONException, ResponseParseException {
        // "ds" is required; a media config without it throws JSONException.
        JSONArray ds = object.getJSONArray("ds");
        List<SlotConfig> slotConfigs = new ArrayList<>();
        for (int i = 0; i < ds.length(); i++) {
            JSONObject d = ds.getJSONObject(i);
            List<FiveAdFormat> formats = new ArrayList<>();
            JSONArray af = d.getJSONArray("af");
            for (int j = 0; j < af.length(); j++) {
                // Format codes are FiveAdFormat ordinals. A code outside the range fails the whole
                // config with NETWORK_RESPONSE_ERROR.
                formats.add(enumOf(FiveAdFormat.values(), af.getInt(j), AdErrorCode.NETWORK_RESPONSE_ERROR));
            }
            // "sl" and "af" are required for each slot config. "ac" falls back to false and "sr"
            // to 0.0.
            slotConfigs.add(new SlotConfig(d.getString("sl"), formats, d.optBoolean("ac", false), d.optDouble("sr", 0.0)));
        }
        // slotIndexes stays null when "wvm" is absent. A present but empty array gives an empty
        // list, so the two cases stay distinct.
        List<Integer> slotIndexes = null;
        JSONArray wvm = object.optJSONArray("wvm");
        if (wvm != null) {
            slotIndexes = new ArrayList<>();
            for (int i = 0; i < wvm.length(); i++) {
                slotIndexes.add(wvm.getInt(i));
            }
        }
        JSONObject vw = object.optJSONObject("vw");
        // viewability is null when "vw" is absent. A "vw" without "moat" still creates the holder,
        // with the flag false.
        AdFlagHolder viewability = vw == null ? null : new AdFlagHolder(new AdFlag(vw.optBoolean("moat", false)));
        // "sn" and "rmcl" are read with getBoolean, so either one missing throws. "mbb" falls back
        // to 250000 and "fv" to false.
        return new MediaConfig(object.toString(), slotConfigs, object.getBoolean("sn"), slotIndexes, viewability,
                object.getBoolean("rmcl"), object.optInt("mbb", 250000), object.optBoolean("fv", false));
    }

    /**
     * Wire codes are used directly as ordinals, so reordering the constants of any enum passed
     * here changes how stored and served data is read. For example, with three constants, code 3
     * or -1 throws ResponseParseException with the given error code and the message "unknown code
     * 3".
     */
    private static <E extends Enum<E>> E enumOf(E[] values, int code, AdErrorCode errorCode) throws ResponseParseException {
        if (code < 0 || code >= values.length) {
            throw new ResponseParseException(errorCode, "unknown code " + code);
        }
        return values[code];
    }

    private static <E extends Enum<E>> E optEnum(JSONObject object, String key, E[] values, E fallback,
                                                 AdErrorCode errorCode) throws ResponseParseException {
        // An absent key yields the fallback. A present value that cannot be read as an int,
        // including JSON null, becomes -1 through optInt and so throws rather than falling back.
        return object.has(key) ? enumOf(values, object.optInt(key, -1), errorCode) : fallback;
    }

    private static String optString(JSONObject object, String key) {
        // isNull is true for both a missing key and JSON null, and both give null. Any other value
        // is turned into text by optString, so a number comes back as its decimal string.
        return object.isNull(key) ? null : object.optString(key, null);
    }

    private static Integer optInteger(JSONObject object, String key) {
        // Missing and JSON null give null. A present value that cannot be read as an int gives 0
        // from optInt, not null.
        return object.isNull(key) ? null : Integer.valueOf(object.optInt(key));
    }

    private static Boolean optBooleanObject(JSONObject object, String key) {
        // Missing and JSON null give null. A present value that cannot be read as a boolean gives
        // false.
        return object.isNull(key) ? null : Boolean.valueOf(object.optBoolean(key));
    }

    private AdItem parseItem(JSONObject object) throws JSONException {
        // Both ids are required ints; this is the only place an AdItem is built from JSON.
        return new AdItem(object.getInt("cid"), object.getInt("crid"));
    }

    private AdResource parseResource(JSONObject object) throws JSONException {
        // The null check lets callers pass optJSONObject results straight in and get a null
        // resource for an absent key.
        if (object == null) {
            return null;
        }
        String url = object.getString("u");
        // "u" is required. The cache path falls back to the URL itself, "perm" falls back to
        // false, and the name is null when absent.
        return new AdResource(url, object.optString("p", url), object.optBoolean("perm", false), optString(object, "n"));
    }

    private List<AdResource> parseResources(JSONArray array) throws JSONException {
        // The list is never null: a null array gives an empty list.
        List<AdResource> resources = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                resources.add(parseResource(array.getJSONObject(i)));
            }
        }
        return resources;
    }

    private Ad parseAd(JSONObject object) throws JSONException, ResponseParseException {
        // The creative type is matched on the CreativeType value field, not the ordinal as with
        // the other enums. Only the two values checked here are accepted, and any other throws
        // ENUM_UNKNOWN_CREATIVE_TYPE.
        int ct = object.getInt("ct");
        CreativeType creativeType;
        if (ct == CreativeType.MOVIE.value) {
            creativeType = CreativeType.MOVIE;
        } else if (ct == CreativeType.IMAGE.value) {
            creativeType = CreativeType.IMAGE;
        } else {
            throw new ResponseParseException(AdErrorCode.ENUM_UNKNOWN_CREATIVE_TYPE, "unknown creative type " + ct);
        }
        // "sz" and its "t", "w" and "h" are all required.
        JSONObject sz = object.getJSONObject("sz");
        AdSize size = new AdSize(enumOf(AdSize.AdSizeType.values(), sz.getInt("t"), AdErrorCode.ENUM_UNKNOWN_MOVIE_SIZE_TYPE),
                sz.getInt("w"), sz.getInt("h"));
        // When "pt" is absent, the ad plays with FULL_CACHE_PLAYER.
        PlayerType playerType = optEnum(object, "pt", PlayerType.values(), PlayerType.FULL_CACHE_PLAYER,
                AdErrorCode.ENUM_UNKNOWN_MOVIE_PLAYER_TYPE);
        // The config holding the partial byte count exists only when "mb" is sent; otherwise it is
        // null.
        Ad.Config config = object.has("mb") ? new Ad.Config(object.getInt("mb")) : null;
        // The timeout spec is null unless "to" is present; its int is kept as seconds in
        // TimeoutSpec.
        TimeoutSpec timeout = object.has("to") ? new TimeoutSpec(object.getInt("to")) : null;
        // "pkg" is kept as the raw JSON value, a string or an object, without being parsed
        // further. It is null when absent or JSON null.
        Object requiredPackage = object.isNull("pkg") ? null : object.get("pkg");

        List<Ad.Slot> slots = new ArrayList<>();
        // "sl" is required even when the ad has no slots; a missing key throws JSONException.
        JSONArray slotArray = object.getJSONArray("sl");
        for (int i = 0; i < slotArray.length(); i++) {
            slots.add(parseSlot(slotArray.getJSONObject(i)));
        }
        List<Ad.SizeInfo> sizes = new ArrayList<>();
        // "szs" is optional, and only each element's "sl" is read.
        JSONArray szs = object.optJSONArray("szs");
        if (szs != null) {
            for (int i = 0; i < szs.length(); i++) {
                sizes.add(new Ad.SizeInfo(szs.getJSONObject(i).getString("sl")));
            }
        }

        List<TrackedBeacon> trackingBeacons = new ArrayList<>();
        JSONArray trk = object.optJSONArray("trk");
        if (trk != null) {
            for (int i = 0; i < trk.length(); i++) {
                JSONObject t = trk.getJSONObject(i);
                // Each tracking entry needs both "e" and "u". An unknown event code throws
                // ENUM_UNKNOWN_EXTRA_TRACKING_EVENT_TYPE.
                trackingBeacons.add(new TrackedBeacon(enumOf(TrackEvent.values(), t.getInt("e"),
                        AdErrorCode.ENUM_UNKNOWN_EXTRA_TRACKING_EVENT_TYPE), t.getString("u")));
            }
        }
        List<Ad.TimeBeacon> timeBeacons = new ArrayList<>();
        JSONArray tb = object.optJSONArray("tb");
        if (tb != null) {
            for (int i = 0; i < tb.length(); i++) {
                JSONObject t = tb.getJSONObject(i);
                BeaconEntry entry = null;
                // A time beacon without "bt" gets a null BeaconEntry and carries only its URLs.
                if (t.has("bt")) {
                    BeaconType type;
                    try {
                        // BeaconType.fromCode reports an unknown code with
                        // IllegalArgumentException. That exception is rethrown as
                        // ResponseParseException so callers see the same failure type as for other
                        // enums.
                        type = BeaconType.fromCode(t.getInt("bt"));
                    } catch (IllegalArgumentException e) {
                        throw new ResponseParseException(AdErrorCode.ENUM_UNKNOWN_TIME_BEACON_TYPE, e.getMessage());
                    }
                    entry = new BeaconEntry(type);
                }
                List<TrackedBeacon> urls = new ArrayList<>();
                JSONArray u = t.optJSONArray("u");
                if (u != null) {
                    for (int j = 0; j < u.length(); j++) {
                        // The URLs of a time beacon get a null event, since the beacon is keyed by
                        // its trigger instead.
                        urls.add(new TrackedBeacon(null, u.getString(j)));
                    }
                }
                // "tr" is required for every time beacon.
                timeBeacons.add(new Ad.TimeBeacon(parseTrigger(t.getJSONObject("tr")), entry, urls));
            }
        }
        // formatInfo stays null when "moat" is absent. A "moat" without "tr" still creates it,
        // with a null tracker.
        Ad.FormatInfo formatInfo = null;
        JSONObject moat = object.optJSONObject("moat");
        if (moat != null) {
            Ad.TrackerConfig tracker = null;
            JSONObject tr = moat.optJSONObject("tr");
            if (tr != null) {
                List<Ad.Macro> macros = new ArrayList<>();
                JSONArray m = tr.optJSONArray("m");
                if (m != null) {
                    for (int i = 0; i < m.length(); i++) {
                        // Each macro needs both "k" and "v"; the macros keep their array order.
                        macros.add(new Ad.Macro(m.getJSONObject(i).getString("k"), m.getJSONObject(i).getString("v")));
                    }
                }
                // Once "tr" is present, its start timing "t" and its URL "u" are required.
                tracker = new Ad.TrackerConfig(enumOf(Ad.ImpressionTrigger.values(), tr.getInt("t"),
                        AdErrorCode.ENUM_UNKNOWN_MOAT_TRACKING_START_TIMING), tr.getString("u"), macros);
            }
            // "d" is passed on as the raw JSON value, or null when absent or JSON null.
            formatInfo = new Ad.FormatInfo(moat.isNull("d") ? null : moat.get("d"), tracker);
        }

        // The Ad constructor is positional, so argument order must follow it exactly. Besides "sz"
        // and "sl", this call requires "res", "rs", "dur", "exp", "imp" and "vimp": "rs" goes
        // through getJSONArray even though parseResources accepts null. "mvr" falls back to 0.5,
        // "lt" to UNTIL_EXPIRED, "rp" to NONE and "rt" to REDIRECT_IN_BROWSER.
        return new Ad(parseItem(object), object.toString(), creativeType, parseResource(object.getJSONObject("res")),
                parseResources(object.getJSONArray("rs")), size, Integer.valueOf(object.getInt("dur")), playerType, config,
                timeout, object.optDouble("mvr", 0.5), object.getLong("exp"), requiredPackage, slots, sizes,
                trackingBeacons, new Ad.ImpressionBeacon(parseTrigger(object.getJSONObject("imp"))),
                new Ad.ImpressionBeacon(parseTrigger(object.getJSONObject("vimp"))), timeBeacons, formatInfo,
                optEnum(object, "lt", ClearPolicy.values(), ClearPolicy.UNTIL_EXPIRED, AdErrorCode.ENUM_UNKNOWN_LIFETIME_TYPE),
                optEnum(object, "rp", ReleasePolicy.values(), ReleasePolicy.NONE, AdErrorCode.ENUM_UNKNOWN_LIFETIME_TYPE),
                optEnum(object, "rt", RedirectType.values(), RedirectType.REDIRECT_IN_BROWSER,
                        AdErrorCode.ENUM_UNKNOWN_SDK_REDIRECT_TYPE),
                optString(object, "au"));
    }

    private BeaconTrigger parseTrigger(JSONObject object) throws JSONException, ResponseParseException {
        // "id" is required. The clock falls back to MOVIE_TIME, "ms" to 0 and "r" to 0.0.
        return new BeaconTrigger(object.getInt("id"), optEnum(object, "c", BeaconTrigger.ClockType.values(),
                BeaconTrigger.ClockType.MOVIE_TIME, AdErrorCode.ENUM_UNKNOWN_EVENT_CLOCK_TYPE),
                object.optLong("ms", 0L), object.optDouble("r", 0.0));
    }

    private Ad.Slot parseSlot(JSONObject object) throws JSONException, ResponseParseException {
        // The end card is null without "ec". When "ec" is present, its mode "m" is required, and
        // its layout type falls back to NONE.
        Ad.AdUnit.EndCardConfig endCard = null;
        JSONObject ec = object.optJSONObject("ec");
        if (ec != null) {
            Ad.SlotInfo.DialogContent dialog = null;
            JSONObject dlg = ec.optJSONObject("dlg");
            if (dlg != null) {
                // Each dialog text is null when its key is absent or JSON null.
                dialog = new Ad.SlotInfo.DialogContent(optString(dlg, "ti"), optString(dlg, "msg"), optString(dlg, "pos"),
                        optString(dlg, "neg"));
            }
            Ad.AdUnit.Item item = null;
            JSONObject it = ec.optJSONObject("it");
            if (it != null) {
                // Either region may be null, since both are read with optJSONObject.
                item = new Ad.AdUnit.Item(parseRegion(it.optJSONObject("ir")), parseRegion(it.optJSONObject("cr")));
            }
            endCard = new Ad.AdUnit.EndCardConfig(
                    enumOf(Ad.AdUnit.Mode.values(), ec.getInt("m"), AdErrorCode.ENUM_UNKNOWN_POST_MOVIE_EVENT_TYPE),
                    optEnum(ec, "t", Ad.AdUnit.EndCardType.values(), Ad.AdUnit.EndCardType.NONE,
                            AdErrorCode.ENUM_UNKNOWN_POST_MOVIE_LAYOUT_TYPE),
                    dialog, parseHtml(ec.optJSONObject("html")), item);
        }
        Ad.AdUnit.Layout layout = null;
        JSONObject ly = object.optJSONObject("ly");
        if (ly != null) {
            // Once "ly" is present, both "ip" and "tp" are required, and both are decoded with the
            // same Position enum.
            layout = new Ad.AdUnit.Layout(
                    enumOf(Ad.AdUnit.Position.values(), ly.getInt("ip"), AdErrorCode.ENUM_UNKNOWN_POSITION),
                    enumOf(Ad.AdUnit.Position.values(), ly.getInt("tp"), AdErrorCode.ENUM_UNKNOWN_POSITION));
        }
        // Each of the eight parts is built only when its key is present; otherwise it is null.
        // "im" and "mi" both build Image, and "vd" and "mv" both build Video, so only the argument
        // position tells them apart.
        Ad.AdUnit unit = new Ad.AdUnit(
                object.has("im") ? new Ad.AdUnit.Image(rect(object, "im"), tracker(object, "im")) : null,
                object.has("vd") ? new Ad.AdUnit.Video(rect(object, "vd"), tracker(object, "vd"), sourceSize(object, "vd")) : null,
                object.has("ht") ? new Ad.AdUnit.Html(rect(object, "ht"), tracker(object, "ht")) : null,
                object.has("tx") ? new Ad.AdUnit.Text(rect(object, "tx"), tracker(object, "tx")) : null,
                object.has("bt") ? new Ad.AdUnit.Button(rect(object, "bt"), tracker(object, "bt")) : null,
                object.has("ic") ? new Ad.AdUnit.Icon(rect(object, "ic"), tracker(object, "ic")) : null,
                object.has("mi") ? new Ad.AdUnit.Image(rect(object, "mi"), tracker(object, "mi")) : null,
                object.has("mv") ? new Ad.AdUnit.Video(rect(object, "mv"), tracker(object, "mv"), sourceSize(object, "mv")) : null,
                endCard, layout);

        Ad.SlotInfo.Settings settings = null;
        JSONObject st = object.optJSONObject("st");
        if (st != null) {
            JSONObject v = st.optJSONObject("v");
            JSONObject a = st.optJSONObject("a");
            // Either side of the settings may be null. Within a side, the override and the default
            // are each null when their key is absent, so an absent setting stays distinct from
            // false.
            settings = new Ad.SlotInfo.Settings(
                    v == null ? null : new Ad.SlotInfo.VideoSettings(
                            v.has("o") ? new VideoSettingOverride(v.getBoolean("o")) : null,
                            v.has("d") ? new Ad.SlotInfo.Default(v.getBoolean("d")) : null),
                    a == null ? null : new Ad.SlotInfo.AudioSettings(
                            a.has("o") ? new AudioSettingOverride(a.getBoolean("o")) : null,
                            a.has("d") ? new Ad.SlotInfo.Default(a.getBoolean("d")) : null));
        }
        Ad.SlotInfo.GestureSettings gesture = null;
        JSONObject gs = object.optJSONObject("gs");
        if (gs != null) {
            JSONObject b = gs.optJSONObject("b");
            // When "b" is present, its mode "m" is required, and an unknown mode fails with
            // NETWORK_RESPONSE_ERROR. "ct" is optional and null when absent.
            gesture = new Ad.SlotInfo.GestureSettings(b == null ? null : new Ad.SlotInfo.BounceSettings(
                    enumOf(Ad.SlotInfo.BounceMode.values(), b.getInt("m"), AdErrorCode.NETWORK_RESPONSE_ERROR),
                    optInteger(b, "ct")));
        }
        // The slot "id" is required. "cl" and "cr" are optional, and parseLayout and parseSpec
        // return null for them when absent.
        return new Ad.Slot(unit, object.getString("id"), parseLayout(object.optJSONObject("cl")), settings, gesture,
                parseSpec(object.optJSONObject("cr")));
    }

    private Ad.AdUnit.Rect rect(JSONObject slot, String key) throws JSONException, ResponseParseException {
        // The part object is fetched again with getJSONObject, so a part key whose value is not an
        // object throws JSONException even though has() passed. sourceSize and tracker below do
        // the same.
        return parseRect(slot.getJSONObject(key).optJSONObject("rect"));
    }

    private Ad.AdUnit.Tracker tracker(JSONObject slot, String key) throws JSONException, ResponseParseException {
        return parseTracker(slot.getJSONObject(key).optJSONObject("trk"));
    }

    private Ad.AdUnit.Region sourceSize(JSONObject slot, String key) throws JSONException {
        return parseRegion(slot.getJSONObject(key).optJSONObject("ss"));
    }

    private Ad.AdUnit.Rect parseRect(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        Ad.SlotInfo.Trigger[] triggers = Ad.SlotInfo.Trigger.values();
        // Each corner trigger falls back to NONE and each ratio to 0.0, so an empty "rect" object
        // gives a rect with nothing shown.
        return new Ad.AdUnit.Rect(
                optEnum(object, "tlr", triggers, Ad.SlotInfo.Trigger.NONE, AdErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE),
                optEnum(object, "trr", triggers, Ad.SlotInfo.Trigger.NONE, AdErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE),
                optEnum(object, "brr", triggers, Ad.SlotInfo.Trigger.NONE, AdErrorCode.ENUM_UNKNOWN_SHOW_BUTTON_TYPE),
                object.optDouble("tls", 0.0), object.optDouble("trs", 0.0), object.optDouble("brs", 0.0));
    }

    private Ad.AdUnit.Tracker parseTracker(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        // Once "trk" is present, both "t" and "a" are required.
        return new Ad.AdUnit.Tracker(Integer.valueOf(object.getInt("t")),
                enumOf(Ad.AdUnit.ButtonAction.values(), object.getInt("a"), AdErrorCode.ENUM_UNKNOWN_CTA_BUTTON_TYPE));
    }

    private Ad.AdUnit.Region parseRegion(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        // All four of "l", "t", "w" and "h" are required.
        return new Ad.AdUnit.Region(object.getInt("l"), object.getInt("t"), object.getInt("w"), object.getInt("h"));
    }

    private HtmlContent parseHtml(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        // "w", "h" and "html" are required. A missing "rs" gives an empty resource list.
        return new HtmlContent(object.getInt("w"), object.getInt("h"), object.getString("html"),
                parseResources(object.optJSONArray("rs")));
    }

    private LayoutSpec parseLayout(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        List<LayoutItem> items = new ArrayList<>();
        // "it" is required. "hit" is optional and gives an empty list when absent.
        JSONArray it = object.getJSONArray("it");
        for (int i = 0; i < it.length(); i++) {
            JSONObject item = it.getJSONObject(i);
            // The order value "o" falls back to 0, and the condition is null without "cd".
            items.add(new LayoutItem(parseContent(item.getJSONObject("c")), item.getInt("x"), item.getInt("y"),
                    item.optInt("o", 0), item.getInt("w"), item.getInt("h"), parseCondition(item.optJSONObject("cd"))));
        }
        List<HitItem> hitItems = new ArrayList<>();
        JSONArray hit = object.optJSONArray("hit");
        if (hit != null) {
            for (int i = 0; i < hit.length(); i++) {
                JSONObject h = hit.getJSONObject(i);
                // The hit type "t" is required. The URL is null when absent, and "o" falls back to
                // 0.
                hitItems.add(new HitItem(enumOf(HitType.values(), h.getInt("t"), AdErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_CLICK_TYPE),
                        h.getInt("x"), h.getInt("y"), h.optInt("o", 0), h.getInt("w"), h.getInt("h"),
                        parseCondition(h.optJSONObject("cd")), optString(h, "u")));
            }
        }
        // The layout's own width and height are required, though they are read only after all
        // items have parsed.
        return new LayoutSpec(object.getInt("w"), object.getInt("h"), items, hitItems);
    }

    private ItemContent parseContent(JSONObject object) throws JSONException, ResponseParseException {
        // Only "t" sets the content type. Every sub-object below is parsed whenever it is present,
        // whatever the type.
        ContentType type = enumOf(ContentType.values(), object.getInt("t"),
                AdErrorCode.AD_RESPONSE_PARSER_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE);
        ItemContent.Text text = null;
        JSONObject tx = object.optJSONObject("tx");
        if (tx != null) {
            // "v" is required. Weight falls back to NORMAL, alignment to CENTER and "ml" to 0.
            // Padding and font size stay null when absent.
            text = new ItemContent.Text(tx.getString("v"), optString(tx, "tc"), optString(tx, "bc"),
                    optEnum(tx, "fw", ItemContent.FontWeight.values(), ItemContent.FontWeight.NORMAL,
                            AdErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_OBJECT_TYPE),
                    tx.optInt("ml", 0), optInteger(tx, "pd"),
                    optEnum(tx, "al", ItemContent.Alignment.values(), ItemContent.Alignment.CENTER,
                            AdErrorCode.ENUM_UNKNOWN_TEXT_GRAVITY),
                    optInteger(tx, "fs"));
        }
        MovieRef movieRef = null;
        // MOVIE content always gets a MovieRef, even without "mv". Its crop config is null unless
        // both "mv" and "cfg" are present, and then the region's left, top, width and height are
        // copied in that order.
        if (type == ContentType.MOVIE) {
            JSONObject mv = object.optJSONObject("mv");
            Ad.AdUnit.Region crop = mv == null ? null : parseRegion(mv.optJSONObject("cfg"));
            movieRef = new MovieRef(crop == null ? null : new MovieConfig(crop.left, crop.top, crop.width, crop.height));
        }
        ListContent list = null;
        JSONObject ls = object.optJSONObject("ls");
        if (ls != null) {
            // Within "ls", "it" is required. Looping falls back to false and the interval to 1000
            // ms.
            list = new ListContent(parseResources(ls.getJSONArray("it")), ls.optBoolean("lp", false), ls.optLong("iv", 1000L));
        }
        JSONObject pg = object.optJSONObject("pg");
        ProgressContent progress = pg == null ? null
                : new ProgressContent(parseResource(pg.getJSONObject("bg")), parseResource(pg.getJSONObject("fg")));
        JSONObject cd = object.optJSONObject("cd");
        CountdownContent countdown = cd == null ? null
                : new CountdownContent(optString(cd, "tc"), optString(cd, "kc"), optString(cd, "pc"), optString(cd, "fc"));
        ItemContent.Scroll scroll = null;
        JSONObject sc = object.optJSONObject("sc");
        if (sc != null) {
            // Within "sc", "it" is required, while "bc" is optional.
            scroll = new ItemContent.Scroll(optString(sc, "bc"), parseResources(sc.getJSONArray("it")));
        }
        // "img" and "html" go through null-safe parsers, so absent keys give null parts.
        return new ItemContent(type, text, parseResource(object.optJSONObject("img")), movieRef,
                parseHtml(object.optJSONObject("html")), list, progress, countdown, scroll);
    }

    private ItemCondition parseCondition(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        ItemCondition.TimeCondition time = null;
        JSONObject tm = object.optJSONObject("tm");
        if (tm != null) {
            // Once "tm" is present, its type "t" is required. Start and end are null when absent.
            time = new ItemCondition.TimeCondition(
                    enumOf(ItemCondition.TimeType.values(), tm.getInt("t"), AdErrorCode.ENUM_UNKNOWN_TIME_RANGE_TYPE),
                    optInteger(tm, "s"), optInteger(tm, "e"));
        }
        // Play state and screen state fall back to ANY.
        return new ItemCondition(time,
                optEnum(object, "ps", ItemCondition.PlayState.values(), ItemCondition.PlayState.ANY,
                        AdErrorCode.ENUM_UNKNOWN_CUSTOM_LAYOUT_PLAYBACK_CONDITION),
                optEnum(object, "ss", ItemCondition.ScreenState.values(), ItemCondition.ScreenState.ANY,
                        AdErrorCode.ENUM_UNKNOWN_SCREEN_MODE));
    }

    private Ad.Spec parseSpec(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        JSONObject snd = object.optJSONObject("snd");
        // Without "snd", the mode is UNCHANGED. When "snd" is present, "m" is required.
        Ad.Spec.Sound sound = new Ad.Spec.Sound(snd == null ? Ad.Spec.SoundMode.UNCHANGED
                : enumOf(Ad.Spec.SoundMode.values(), snd.getInt("m"), AdErrorCode.ENUM_UNKNOWN_EXIT_SOUND_CONFIG));
        // Both "main" and "sub" are required, and each must carry its type "t".
        JSONObject main = object.getJSONObject("main");
        JSONObject mainLy = main.optJSONObject("ly");
        JSONObject mainRes = main.optJSONObject("res");
        // The layout and resource records are built only when "ly" and "res" are present, and
        // share the orientation, click, overlay, button and seek-bar helpers below. Only the
        // layout reads the action kind, and only the resource adds the "pl", "ll", "pi" and "li"
        // parts.
        Ad.Spec.MainPlayer mainPlayer = new Ad.Spec.MainPlayer(
                enumOf(Ad.Spec.MainPlayerType.values(), main.getInt("t"), AdErrorCode.ENUM_UNKNOWN_MID_TYPE),
                mainLy == null ? null : new MainPlayerLayout(orientation(mainLy), optBooleanObject(mainLy, "te"),
                        optBooleanObject(mainLy, "di"), actionKind(mainLy), clickBehavior(mainLy), overlayStyle(mainLy),
                        actionButton(mainLy.optJSONObject("ab")), muteButton(mainLy.optJSONObject("mb")),
                        seekBar(mainLy.optJSONObject("sb"))),
                mainRes == null ? null : new MainPlayerResource(orientation(mainRes), optBooleanObject(mainRes, "te"),
                        optBooleanObject(mainRes, "di"), clickBehavior(mainRes), overlayStyle(mainRes),
                        actionButton(mainRes.optJSONObject("ab")), muteButton(mainRes.optJSONObject("mb")),
                        seekBar(mainRes.optJSONObject("sb")), parseLayout(mainRes.optJSONObject("pl")),
                        parseLayout(mainRes.optJSONObject("ll")), parseResource(mainRes.optJSONObject("pi")),
                        parseResource(mainRes.optJSONObject("li"))));
        JSONObject sub = object.getJSONObject("sub");
        JSONObject subLy = sub.optJSONObject("ly");
        JSONObject subRes = sub.optJSONObject("res");
        SubPlayerLayout subLayout = null;
        if (subLy != null) {
            // The button list is never null: it is empty when "it" is absent.
            List<ButtonAction> buttons = new ArrayList<>();
            JSONArray it = subLy.optJSONArray("it");
            if (it != null) {
                for (int i = 0; i < it.length(); i++) {
                    JSONObject b = it.getJSONObject(i);
                    // Each button needs "c" and "t". An unknown type fails with
                    // ENUM_UNKNOWN_CTA_BUTTON_TYPE.
                    buttons.add(new ButtonAction(parseAction(b.getJSONObject("c")), parsePlacement(b.optJSONObject("p")),
                            enumOf(ButtonAction.Type.values(), b.getInt("t"), AdErrorCode.ENUM_UNKNOWN_CTA_BUTTON_TYPE)));
                }
            }
            // "en" is null when absent, and "hd" gives a null header resource.
            subLayout = new SubPlayerLayout(orientation(subLy), optBooleanObject(subLy, "te"), optBooleanObject(subLy, "di"),
                    actionKind(subLy), clickBehavior(subLy), overlayStyle(subLy), actionButton(subLy.optJSONObject("ab")),
                    muteButton(subLy.optJSONObject("mb")), seekBar(subLy.optJSONObject("sb")),
                    parseResource(subLy.optJSONObject("hd")), buttons, optBooleanObject(subLy, "en"));
        }
        // An unknown sub type throws ENUM_UNKNOWN_POST_TYPE. The sub resource also carries the end
        // card from "ec", null when absent.
        Ad.Spec.SubPlayer subPlayer = new Ad.Spec.SubPlayer(
                enumOf(Ad.Spec.SubPlayerType.values(), sub.getInt("t"), AdErrorCode.ENUM_UNKNOWN_POST_TYPE),
                subLayout,
                subRes == null ? null : new SubPlayerResource(orientation(subRes), optBooleanObject(subRes, "te"),
                        optBooleanObject(subRes, "di"), clickBehavior(subRes), overlayStyle(subRes),
                        actionButton(subRes.optJSONObject("ab")), muteButton(subRes.optJSONObject("mb")),
                        seekBar(subRes.optJSONObject("sb")), parseLayout(subRes.optJSONObject("pl")),
                        parseLayout(subRes.optJSONObject("ll")), parseResource(subRes.optJSONObject("pi")),
                        parseResource(subRes.optJSONObject("li")), endCard(subRes.optJSONObject("ec"))));
        JSONObject vm = object.optJSONObject("vm");
        JSONObject im = object.optJSONObject("im");
        JSONObject ls = object.optJSONObject("ls");
        // The background falls back to "#000000". VideoSet and ImageSet are always created,
        // wrapping null when "vm" or "im" is absent. LayoutState gets true and ANY both when "ls"
        // is absent and when "ls" lacks those keys.
        return new Ad.Spec(object.optString("bg", "#000000"), sound, mainPlayer, subPlayer,
                new Ad.Spec.VideoSet(vm == null ? null
                        : new VideoInfo(parseLayout(vm.optJSONObject("mk")), parseLayout(vm.optJSONObject("ly")))),
                new Ad.Spec.ImageSet(im == null ? null
                        : new ImageInfo(parseLayout(im.optJSONObject("mk")), parseLayout(im.optJSONObject("ly")))),
                new LayoutState(ls == null || ls.optBoolean("ar", true), ls == null ? LayoutState.Orientation.ANY
                        : optEnum(ls, "o", LayoutState.Orientation.values(), LayoutState.Orientation.ANY,
                        AdErrorCode.ENUM_UNKNOWN_ORIENTATION_TYPE)));
    }

    private OrientationMode orientation(JSONObject object) throws ResponseParseException {
        // Orientation falls back to FOLLOW_ROTATION.
        return optEnum(object, "o", OrientationMode.values(), OrientationMode.FOLLOW_ROTATION,
                AdErrorCode.ENUM_UNKNOWN_ORIENTATION_TYPE);
    }

    private ActionKind actionKind(JSONObject object) throws ResponseParseException {
        // The action kind falls back to NONE.
        return optEnum(object, "ak", ActionKind.values(), ActionKind.NONE, AdErrorCode.ENUM_UNKNOWN_VIDEO_CLICK_TYPE);
    }

    private ClickBehavior clickBehavior(JSONObject object) throws ResponseParseException {
        // The click behaviour falls back to NONE.
        return optEnum(object, "cb", ClickBehavior.values(), ClickBehavior.NONE, AdErrorCode.ENUM_UNKNOWN_BLANK_SPACE_CLICK_TYPE);
    }

    private OverlayStyle overlayStyle(JSONObject object) {
        JSONObject os = object.optJSONObject("os");
        // The overlay style is null without "os". Inside it, "e" falls back to false and "fd" is
        // null.
        return os == null ? null : new OverlayStyle(os.optBoolean("e", false), optInteger(os, "fd"));
    }

    private ActionTrigger trigger(JSONObject object) throws ResponseParseException {
        // The display trigger falls back to ALWAYS.
        return optEnum(object, "tr", ActionTrigger.values(), ActionTrigger.ALWAYS, AdErrorCode.ENUM_UNKNOWN_ELEMENT_DISPLAY_TYPE);
    }

    private Anchor anchor(JSONObject object) throws ResponseParseException {
        // The anchor falls back to NONE.
        return optEnum(object, "a", Anchor.values(), Anchor.NONE, AdErrorCode.ENUM_UNKNOWN_ELEMENT_POSITION);
    }

    private ActionButton actionButton(JSONObject object) throws JSONException, ResponseParseException {
        // "c" is required. Placement, anchor and trigger all fall back through their helpers.
        return object == null ? null : new ActionButton(parseAction(object.getJSONObject("c")),
                parsePlacement(object.optJSONObject("p")), anchor(object), trigger(object));
    }

    private MuteButton muteButton(JSONObject object) throws JSONException, ResponseParseException {
        // This is built the same way as actionButton, but produces a MuteButton.
        return object == null ? null : new MuteButton(parseAction(object.getJSONObject("c")),
                parsePlacement(object.optJSONObject("p")), anchor(object), trigger(object));
    }

    private EndCardSpec endCard(JSONObject object) throws JSONException, ResponseParseException {
        // Both "cc" and "rc" are required once "ec" is present.
        return object == null ? null : new EndCardSpec(parseAction(object.getJSONObject("cc")),
                parseAction(object.getJSONObject("rc")), parsePlacement(object.optJSONObject("p")), anchor(object),
                trigger(object));
    }

    private ControlsSpec seekBar(JSONObject object) throws JSONException, ResponseParseException {
        if (object == null) {
            return null;
        }
        List<LeftButton> left = new ArrayList<>();
        JSONArray lb = object.optJSONArray("lb");
        // The loop condition checks lb for null, so an absent "lb" gives an empty list. Repeated
        // codes are kept as given.
        for (int i = 0; lb != null && i < lb.length(); i++) {
            left.add(enumOf(LeftButton.values(), lb.getInt(i), AdErrorCode.ENUM_UNKNOWN_SEEK_BAR_LEFT_ELEMENT_TYPE));
        }
        List<RightButton> right = new ArrayList<>();
        JSONArray rb = object.optJSONArray("rb");
        for (int i = 0; rb != null && i < rb.length(); i++) {
            right.add(enumOf(RightButton.values(), rb.getInt(i), AdErrorCode.ENUM_UNKNOWN_SEEK_BAR_RIGHT_ELEMENT_TYPE));
        }
        // "lg" and "sk" fall back to false, and the background colour to "#80000000".
        return new ControlsSpec(object.optBoolean("lg", false), object.optBoolean("sk", false), left, right,
                object.optString("bg", "#80000000"), trigger(object));
    }

    private ActionSpec parseAction(JSONObject object) throws JSONException, ResponseParseException {
        JSONObject tx = object.optJSONObject("tx");
        // "k" is required. "res" and "tx" are optional, but within "tx", "l" is required.
        return new ActionSpec(enumOf(ActionSpec.Kind.values(), object.getInt("k"), AdErrorCode.ENUM_UNKNOWN_ELEMENT_OBJECT_TYPE),
                parseResource(object.optJSONObject("res")),
                tx == null ? null : new TextSpec(tx.getString("l"), optString(tx, "c"), optString(tx, "bg")));
    }

    private Placement parsePlacement(JSONObject object) {
        // The placement is never null. Every ratio stays at its initial value when "p" is absent,
        // and falls back to 0.0 for any key missing from "p".
        Placement placement = new Placement();
        if (object != null) {
            placement.portraitWidthRatio = object.optDouble("pw", 0.0);
            placement.portraitHeightRatio = object.optDouble("ph", 0.0);
            placement.landscapeWidthRatio = object.optDouble("lw", 0.0);
            placement.landscapeHeightRatio = object.optDouble("lh", 0.0);
        }
        return placement;
    }
}
