/*
 * Turns a font-family XML resource into one of two results: a provider-backed family when the root
 * carries authority, package and query attributes, or a list of font files taken from its font
 * children. parse skips to the first start tag and hands over to readFontFamily, which requires
 * that tag to be font-family. readFamilyElement then reads the root's attributes and walks its
 * children, and readFont reads each font element's file, weight, italic flag, variation settings,
 * TTC index and resource ID. skipElement steps over any subtree that is not used, and provider
 * families also get signing certificates from loadCertificates, which Base64-decodes string
 * arrays.
 */
package app.font;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import androidx.core.R;
import androidx.core.provider.FontRequest;

/**
 * Collection of methods in order to parse ttf font XMLs.
 */
public class FontResourceParser {

    /**
     * TypedArray.getType exists from API 21; on older versions the full TypedValue is read and its
     * type field gives the same TYPE_ constant.
     */
    private static int getType(TypedArray typedArray, int index) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return typedArray.getType(index);
        }
        final TypedValue value = new TypedValue();
        typedArray.getValue(index, value);
        return value.type;
    }

    /**
     * A base class for a family result.
     */
    public interface FontFamilyEntry {
    }

    /**
     * A class for a font family result made of font files.
     *
     * @see FontProviderFamily
     */
    public static final class FontFamilyFiles implements FontFamilyEntry {
        private final FontFileEntry[] mEntries;

        /**
         * The array is kept as passed, not copied, so getFonts hands back that same array.
         */
        public FontFamilyFiles(FontFileEntry[] entries) {
            mEntries = entries;
        }

        public FontFileEntry[] getFonts() {
            return mEntries;
        }
    }

    /**
     * A class for a single font reference entry.
     */
    public static final class FontFileEntry {
        private final String mFileName;
        /* Font style params */
        private int mWeight;
        private boolean mItalic;
        private int mResourceId;
        private String mVariationSettings;
        private int mTtcIndex;

        /**
         * readFont supplies weight 400, not italic, TTC index 0 and resource ID 0 when the
         * matching attributes are absent.
         */
        public FontFileEntry(
                String fileName, int weight, boolean italic, String variationSettings,
                int ttcIndex, int resourceId) {
            mFileName = fileName;
            mWeight = weight;
            mItalic = italic;
            mVariationSettings = variationSettings;
            mTtcIndex = ttcIndex;
            mResourceId = resourceId;
        }

        public String getFileName() {
            return mFileName;
        }

        public int getResourceId() {
            return mResourceId;
        }

        public int getTtcIndex() {
            return mTtcIndex;
        }

        public String getVariationSettings() {
            return mVariationSettings;
        }

        public int getWeight() {
            return mWeight;
        }

        public boolean isItalic() {
            return mItalic;
        }
    }


    /**
     * A class for a provider-based font family.
     *
     * @see FontFamilyFiles
     */
    public static final class FontProviderFamily implements FontFamilyEntry {
        private final FontRequest mRequest;
        private final int mStrategy;
        private final int mTimeoutMs;

        public FontProviderFamily(
                FontRequest request,
                int strategy, int timeoutMs) {
            mRequest = request;
            mStrategy = strategy;
            mTimeoutMs = timeoutMs;
        }

        public FontRequest getRequest() {
            return mRequest;
        }

        public int getStrategy() {
            return mStrategy;
        }

        public int getTimeoutMs() {
            return mTimeoutMs;
        }
    }

    public static FontFamilyEntry parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        // Whitespace, comments and other non-start events before the root are passed over;
        // reaching END_DOCUMENT first means the input has no element and leads to the exception
        // below.
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Skip through prolog.
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return readFontFamily(parser, resources);
    }

    /**
     * Reads a pool of certificates from an array resource. This method returns a two-dimensional
     * array of byte[]. The first dimension is from the &lt;string-array&gt;. The second dimension
     * is the set of &lt;item&gt;'s within each &lt;string-array&gt;. The &lt;item&gt;'s are
     * Base64 encoded certificates.
     *
     * @param resources a handle to the resources object
     * @param certsId   an id for the certificate pool
     * @return the read certificates
     */
    public static
    List<List<byte[]>> loadCertificates(Resources resources,
            int certsId) {
        if (certsId == 0) {
            // This would cause resources.obtainTypedArray to throw resource not found error.
            // Avoid that and return empty pool.
            return Collections.emptyList();
        }

        final TypedArray array = resources.obtainTypedArray(certsId);
        try {
            if (array.length() == 0) {
                return Collections.emptyList();
            }

            List<List<byte[]>> result = new ArrayList<>();
            // The first item's type decides the layout for the whole array. A reference means each
            // item points to its own string array, giving one inner list per item with zero IDs
            // dropped; otherwise the array itself is one set, giving an outer list of size one.
            if (getType(array, 0) == TypedValue.TYPE_REFERENCE) {
                // Multiple certificate sets.
                for (int i = 0; i < array.length(); i++) {
                    final int certificatesId = array.getResourceId(i, 0);
                    if (certificatesId != 0) {
                        result.add(decodeCertificates(resources.getStringArray(certificatesId)));
                    }
                }
            } else {
                // Single certificate set.
                result.add(decodeCertificates(resources.getStringArray(certsId)));
            }
            return result;
        } finally {
            // Recycling in finally returns the TypedArray on the empty-array path too, and when
            // decoding throws.
            array.recycle();
        }
    }

    private static FontFamilyEntry readFontFamily(
            XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        // require throws XmlPullParserException unless the current event is a start tag named
        // font-family.
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        final String tag = parser.getName();
        if (tag.equals("font-family")) {
            return readFamilyElement(parser, resources);
        } else {
            skipElement(parser);
            return null;
        }
    }

    private static FontFamilyEntry readFamilyElement(XmlPullParser parser,
            Resources resources) throws XmlPullParserException, IOException {
        // Attributes are read from the parser's current start tag, so this must happen before next
        // moves off the element.
        TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamily);
        final String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
        final String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
        final String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
        final int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);

        // An unset strategy defaults to 1 and an unset timeout to 500 ms.
        final int strategy = array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        final int timeoutMs = array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
        // Every needed value is already held in a local, so the array can be recycled before the
        // children are read.
        array.recycle();

        // A provider family needs all three of authority, package and query; if any is missing,
        // the element is parsed as font files and certsId, strategy and timeout are not used.
        if (authority != null && providerPackage != null && query != null) {
            // Children of a provider family are not read; events are skipped until next returns an
            // END_TAG.
            while (parser.next() != XmlPullParser.END_TAG) {
                skipElement(parser);
            }
            List<List<byte[]>> certs = FontResourceParser.loadCertificates(resources, certsId);
            final FontRequest request = new FontRequest(
                    authority, providerPackage, query, certs);
            return new FontProviderFamily(request, strategy, timeoutMs);
        }

        final List<FontFileEntry> fonts = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and other non-tag events between children are passed over; only start tags are
            // looked at.
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            final String tag = parser.getName();
            // Each font child adds one entry in document order; any other child element is skipped
            // along with its subtree.
            if (tag.equals("font")) {
                fonts.add(readFont(parser, resources));
            } else {
                skipElement(parser);
            }
        }
        // A family without font children gives null rather than an empty FontFamilyFiles.
        if (fonts.isEmpty()) {
            return null;
        }
        return new FontFamilyFiles(fonts.toArray(new FontFileEntry[fonts.size()]));
    }

    private static FontFileEntry readFont(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamilyFont);
        // Each attribute prefers the app-namespace value and falls back to the android: one;
        // getInt's default, 400 here, applies when neither is set.
        int weightAttr = array.hasValue(R.styleable.FontFamilyFont_fontWeight)
                ? R.styleable.FontFamilyFont_fontWeight
                : R.styleable.FontFamilyFont_android_fontWeight;
        final int weight = array.getInt(weightAttr, 400);
        int italicAttr = array.hasValue(R.styleable.FontFamilyFont_fontStyle)
                ? R.styleable.FontFamilyFont_fontStyle
                : R.styleable.FontFamilyFont_android_fontStyle;
        // Only the value 1 counts as italic; e.g. a style of 0, or none at all, gives false.
        final boolean isItalic = (1 == array.getInt(italicAttr, 0));
        int ttcIndexAttr = array.hasValue(R.styleable.FontFamilyFont_ttcIndex)
                ? R.styleable.FontFamilyFont_ttcIndex
                : R.styleable.FontFamilyFont_android_ttcIndex;
        int variationSettingsAttr = array.hasValue(R.styleable.FontFamilyFont_fontVariationSettings)
                ? R.styleable.FontFamilyFont_fontVariationSettings
                : R.styleable.FontFamilyFont_android_fontVariationSettings;
        final String variationSettings = array.getString(variationSettingsAttr);
        final int ttcIndex = array.getInt(ttcIndexAttr, 0);

        int resourceAttr = array.hasValue(R.styleable.FontFamilyFont_font)
                ? R.styleable.FontFamilyFont_font
                : R.styleable.FontFamilyFont_android_font;
        // The same attribute gives both the resource ID, 0 when unset, and through getString its
        // string form used as the file name.
        final int resourceId = array.getResourceId(resourceAttr, 0);
        final String filename = array.getString(resourceAttr);
        array.recycle();
        // Any children of a font are skipped, so the parser stops on the font's END_TAG and the
        // caller's loop goes on with the next sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            skipElement(parser);
        }
        return new FontFileEntry(filename, weight, isItalic, variationSettings,
                ttcIndex, resourceId);
    }

    // Skip the current tag and all the content underneath until its matching end tag.
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth starts at 1 for the start tag the caller is on, rises on each nested start tag and
        // falls on each end tag; e.g. on <a><b/></a> it goes 1, 2, 1, 0 and stops at a's end tag.
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
            }
        }
    }

    /**
     * Decodes each Base64 string in order; Base64.decode throws IllegalArgumentException on bad
     * input, and that passes up through loadCertificates after its finally block recycles the
     * array.
     */
    private static List<byte[]> decodeCertificates(String[] array) {
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < array.length; ++i) {
            result.add(Base64.decode(array[i], Base64.DEFAULT));
        }
        return result;
    }
}
