/*
 * Holds static device checks and preference key tables. Support requires Lollipop or later and,
 * for the model checks, a Build.MODEL found in SUPPORTED_MODELS. PREFERENCE_TYPES and
 * PREFERENCE_KEYS list the same sixteen keys in the same order: the map gives each key's type and
 * the array gives the order. The resource id arrays name further keys, grouped as booleans or
 * ints.
 */
package net.evnotec.tback;

import android.os.Build;

import com.android.tback.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfig {
    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean SDK_SUPPORTED = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    public static final String PACKAGE_NAME="com.android.talkback";
    public static final List<String> SUPPORTED_MODELS =
            new ArrayList<String>();

    static {
        SUPPORTED_MODELS.add("PLK-AL10");
        SUPPORTED_MODELS.add("ATH-AL00");
    }

    /**
     * Static initializers run in textual order, so the block filling SUPPORTED_MODELS has already
     * run here. If this field were moved above that block, the list would still be empty and this
     * would always be false.
     */
    public static final boolean MODEL_SUPPORTED =
            SDK_SUPPORTED && SUPPORTED_MODELS.contains(android.os.Build.MODEL);

    /**
     * Recomputed on each call, so unlike MODEL_SUPPORTED it also sees models added to the public
     * list after class load.
     */
    public static boolean isModelSupported() {
        return SDK_SUPPORTED && SUPPORTED_MODELS.contains(android.os.Build.MODEL);
    }


    /**
     * The type each key is backed up as: 0 for an int, 1 for a boolean (such as the two
     * auto-speaking keys), 2 for a string.
     */
    public static final Map<String, Integer> PREFERENCE_TYPES;

    static {
        // A HashMap keeps no order, which is why PREFERENCE_KEYS exists; a new key has to be added
        // to both. Note that "sp_key_engine_other_type" is typed as a boolean, not an int.
        PREFERENCE_TYPES = new HashMap<>();
        PREFERENCE_TYPES.put("sp_key_engine_other_type", 1);
        PREFERENCE_TYPES.put("sp_key_engine_role_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_speed_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_volume_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_pitch_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_words_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_number_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_style_type", 0);
        PREFERENCE_TYPES.put("sp_key_speaking_notification_speaking_type", 0);
        PREFERENCE_TYPES.put("sp_key_auto_speaking_qq", 1);
        PREFERENCE_TYPES.put("sp_key_auto_speaking_weichat", 1);
        PREFERENCE_TYPES.put("sp_key_volume_effects_type", 0);
        PREFERENCE_TYPES.put("sp_key_sound_scheme", 0);
        PREFERENCE_TYPES.put("sp_key_restart_type", 0);
        PREFERENCE_TYPES.put("sp_key_engine_alpha_type", 0);
        PREFERENCE_TYPES.put("sp_key_voice_dodge_type", 0);
    }

    /**
     * The trailing comma is legal Java and adds no element, so the array has sixteen entries.
     */
    public static final String[] PREFERENCE_KEYS = new String[]{
            "sp_key_engine_other_type",
            "sp_key_engine_role_type",
            "sp_key_engine_speed_type",
            "sp_key_engine_volume_type",
            "sp_key_engine_pitch_type",
            "sp_key_engine_words_type",
            "sp_key_engine_number_type",
            "sp_key_engine_style_type",
            "sp_key_speaking_notification_speaking_type",
            "sp_key_auto_speaking_qq", "sp_key_auto_speaking_weichat",
            "sp_key_volume_effects_type",
            "sp_key_sound_scheme",
            "sp_key_restart_type",
            "sp_key_engine_alpha_type",
            "sp_key_voice_dodge_type",
    };

    /**
     * String resources that name boolean preference keys.
     */
    public static final int[] BOOLEAN_KEY_RES_IDS = new int[]{R.string.a8v,
            R.string.a8y, R.string.a2m, R.string.a6l,
            R.string.a6z, R.string.a9b, R.string.a9i,
            R.string.a9d, R.string.a9l, R.string.a_0,
            R.string.a50, R.string.a71, R.string.a6g,
            R.string.a9_, R.string.a7q, R.string.a8t,
            R.string.a3e, R.string.a9y, R.string.a36,
            R.string.a51, R.string.a2n, R.string.a6k,
            R.string.a9q, R.string.a3i, R.string.a73,
            R.string.a94, R.string.a7d, R.string.a9g,};

    /**
     * String resources that name int preference keys. R.string.a9f is the same resource that
     * Agency uses as the key of its translation service setting.
     */
    public static final int[] INT_KEY_RES_IDS = new int[]{R.string.a8h,
            R.string.a9f};


    /**
     * These values equal Agency's BROWSE_* constants: default 0, list 1, split 2, vertical 3.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_LIST = 1;
    public static final int MODE_SPLIT = 2;
    public static final int MODE_VERTICAL = 3;
}
