package res;

import androidx.core.R;

/**
 * Attribute arrays and indexes that FontResourceParser reads: androidx.core's FontFamily and
 * FontFamilyFont styleables. Each Fallback index is the android: attribute of the same name.
 */
public final class Styleable {

    public static final int[] fontFamilyAttrs = R.styleable.FontFamily;
    public static final int fontProviderAuthority = R.styleable.FontFamily_fontProviderAuthority;
    public static final int fontProviderPackage = R.styleable.FontFamily_fontProviderPackage;
    public static final int fontProviderQuery = R.styleable.FontFamily_fontProviderQuery;
    public static final int fontProviderCerts = R.styleable.FontFamily_fontProviderCerts;
    public static final int fontProviderFetchStrategy = R.styleable.FontFamily_fontProviderFetchStrategy;
    public static final int fontProviderFetchTimeout = R.styleable.FontFamily_fontProviderFetchTimeout;

    public static final int[] fontAttrs = R.styleable.FontFamilyFont;
    public static final int fontWeight = R.styleable.FontFamilyFont_fontWeight;
    public static final int fontWeightFallback = R.styleable.FontFamilyFont_android_fontWeight;
    public static final int fontStyle = R.styleable.FontFamilyFont_fontStyle;
    public static final int fontStyleFallback = R.styleable.FontFamilyFont_android_fontStyle;
    public static final int fontTtcIndex = R.styleable.FontFamilyFont_ttcIndex;
    public static final int fontTtcIndexFallback = R.styleable.FontFamilyFont_android_ttcIndex;
    public static final int fontVariationSettings = R.styleable.FontFamilyFont_fontVariationSettings;
    public static final int fontVariationSettingsFallback = R.styleable.FontFamilyFont_android_fontVariationSettings;
    public static final int fontResource = R.styleable.FontFamilyFont_font;
    public static final int fontResourceFallback = R.styleable.FontFamilyFont_android_font;

    private Styleable() {
    }
}
