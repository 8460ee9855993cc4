/*
 * Decides whether an ad request and an ad can be served. checkSlot matches a slot id and format
 * against the media config and applies random suppression. isAdAvailable and isSizeValid filter an
 * ad by expiry, package condition, slot overlap and the content its slot carries for a format.
 * Package conditions go through isConditionSatisfied, which recurses with evaluateOperator over
 * JSON trees of "n", "a" and "o" operators whose leaves are package names looked up with the
 * PackageManager. The Random passed in drives suppression, so a seeded Random gives repeatable
 * results.
 */
package app.ad;

import app.ad.error.AdConditionEvaluator;
import app.ad.error.AdErrorCode;
import app.ad.model.SlotConfig;
import app.ad.model.MediaConfig;
import app.ad.error.resource.AdResourceStore;
import app.ad.error.model.Ad;
import app.ad.spec.AdSize;
import app.moat.wrapper.MoatAvailability;
import app.moat.wrapper.MoatBridge;

import android.content.Context;
import android.content.pm.PackageManager;

import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConditionChecker implements AdConditionEvaluator {
    public static final String TAG = AdConditionChecker.class.toString();

    public final Context context;
    public final FiveAdConfig config;
    public final Random random;
    public final AdResourceStore dataLoader;
    public final WeakAdRegistry adRepository;

    public AdConditionChecker(Context context, FiveAdConfig config, Random random, AdResourceStore dataLoader, WeakAdRegistry adRepository) {
        this.context = context;
        this.config = config;
        this.random = random;
        this.dataLoader = dataLoader;
        this.adRepository = adRepository;
    }

    /**
     * The first option matching both format and slot id decides the result. It is suppressed with
     * probability suppressionRate: a rate of 0.25 suppresses about one request in four. Otherwise null
     * means usable. With no matching option the result is BAD_SLOT_ID.
     */
    public AdErrorCode checkSlot(String slotId, FiveAdFormat format, MediaConfig slot) {
        // A missing media config is reported before any slot lookup.
        if (null == slot) {
            return AdErrorCode.EMPTY_MEDIA_CONFIG;
        }
        // Options are scanned in list order, and the loop returns on the first match, so a later
        // duplicate option for the same slot and format is never consulted.
        for (SlotConfig opt: slot.slotConfigs) {
            if (opt.formats.contains(format) && opt.slotId.equals(slotId)) {
                // スロットが存在する場合は抑制チェック
                if (random.nextDouble() < opt.suppressionRate)
                    return AdErrorCode.SUPPRESSED;
                else
                    return null;
            }
        }
        return AdErrorCode.BAD_SLOT_ID;
    }

    /**
     * The ad must pass its package condition and share at least one slot id between its slots and
     * sizes. It is rejected when expireTime is before expire.
     */
    public boolean isAdAvailable(Ad a, long expire) {
        // The comparison is strict: with expireTime 1000 and expire 1000 the ad is still
        // available, but with expire 1001 it is rejected.
        if (a.expireTime < expire) {
            return false;
        }

        // A null requiredPackage means the ad has no install condition.
        if (a.requiredPackage != null && !isConditionSatisfied(a.requiredPackage)) {
            return false;
        }

        boolean matched = false;
        // The label lets the inner loop leave both loops on the first shared slot id. When slots
        // or sizes is empty, matched stays false.
        slotLoop:
        for (Ad.SlotInfo si: a.slots) {
            for (Ad.SizeInfo s: a.sizes) {
                if (s.slotId == si.slotId) {
                    matched = true;
                    break slotLoop;
                }
            }
        }

        return matched;
    }

    /**
     * Checks whether the ad's settings for the given slot support the requested format with the ad's size.
     */
    public boolean isSizeValid(Ad ad, String slotId, FiveAdFormat format) {
        // This is the same install condition that isAdAvailable applies.
        if (ad.requiredPackage != null && !isConditionSatisfied(ad.requiredPackage))
            return false;

        // When formatInfo carries data, the ad is accepted only while MoatBridge reports
        // EXISTS_AND_ENABLED.
        if (ad.formatInfo != null && ad.formatInfo.data != null && MoatBridge.status != MoatAvailability.EXISTS_AND_ENABLED) {
            return false;
        }

        if (null == Ad.findSlot(ad, slotId))
            return false;

        AdSize size = ad.size;

        boolean sizeOk = false;

        Ad.SlotInfo slot = Ad.findSlot(ad, slotId);
        if (slot != null) {
            // The case is picked by the format's ordinal, so the declaration order of FiveAdFormat
            // decides which content and size rule applies. Ordinals above 7 pass without any
            // check.
            switch (format.ordinal()) {
                case 0:
                    sizeOk = slot.image != null
                            && (size.type == AdSize.AdSizeType.W320_H180 || size.type == AdSize.AdSizeType.W640_H360
                            || size.type == AdSize.AdSizeType.W300_H250 || size.type == AdSize.AdSizeType.W600_H500);
                    break;
                case 1:
                    // A landscape or square size (width >= height) also needs a video sourceSize.
                    // For example, 640x360 without a sourceSize fails, while 360x640 passes.
                    // FREE_SIZE is rejected either way.
                    sizeOk = slot.video != null
                            && !(size.width >= size.height && slot.video.sourceSize == null) && size.type != AdSize.AdSizeType.FREE_SIZE;
                    break;
                case 2:
                    sizeOk = slot.html != null && size.type != AdSize.AdSizeType.FREE_SIZE;
                    break;
                case 3:
                    sizeOk = slot.text != null
                            && (size.type == AdSize.AdSizeType.W320_H180 || size.type == AdSize.AdSizeType.W640_H360
                            || size.type == AdSize.AdSizeType.W300_H250 || size.type == AdSize.AdSizeType.W600_H500);
                    break;
                case 4:
                    sizeOk = slot.button != null
                            && (size.type == AdSize.AdSizeType.W320_H180 || size.type == AdSize.AdSizeType.W640_H360);
                    break;
                case 5:
                    sizeOk = slot.icon != null
                            && (size.type == AdSize.AdSizeType.W300_H250 || size.type == AdSize.AdSizeType.W600_H500);
                    break;
                case 6:
                    // Cases 6 and 7 only require the slot content to be present; any size type is
                    // accepted.
                    sizeOk = slot.multiImage != null;
                    break;
                case 7:
                    sizeOk = slot.movie != null;
                    break;
                default:
                    sizeOk = true;
                    break;
            }
        }
        return sizeOk;
    }

    // A condition is either an installed package name or a JSON operator object.
    public final boolean isConditionSatisfied(Object cond) {
        // getApplicationInfo throws NameNotFoundException when the package is not installed, so
        // reaching the return means it is installed.
        if (cond instanceof String) {
            String packageName = cond.toString();
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
                return false;
            }
        } else if (cond instanceof JSONObject) {
            // A malformed object or an unknown operator yields false instead of propagating the
            // JSONException.
            try {
                return evaluateOperator((JSONObject) cond);
            } catch (JSONException e) {
                String tag = TAG;
                return false;
            }
        } else {
            // Any other value type, such as a number taken from a JSONArray, counts as
            // unsatisfied.
            String tag = TAG;
            return false;
        }
    }

    public final boolean evaluateOperator(JSONObject object) throws JSONException {
        // Missing "op" or "v" keys throw JSONException, which isConditionSatisfied turns into
        // false. For example, {"op":"a","v":["p1",{"op":"n","v":["p2"]}]} holds when p1 is
        // installed and p2 is not.
        String operator = object.getString("op");
        JSONArray values = object.getJSONArray("v");
        if (operator.equals("n")) {
            if (values.length() != 1) {
                throw new JSONException("not operator should take exact one param.");
            }
            return !isConditionSatisfied(values.get(0));
        } else if (operator.equals("a")) {
            for (int i = 0; i < values.length(); i++) {
                if  (!isConditionSatisfied(values.get(i))) {
                    return false;
                }
            }
            return true;
        } else if (operator.equals("o")) {
            for (int i = 0; i < values.length(); i++) {
                if  (isConditionSatisfied(values.get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            throw new JSONException("unsupported operator: " + operator);
        }
    }
}
