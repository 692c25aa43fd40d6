package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;

import java.util.WeakHashMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ColorStateListInflaterCompat;

/**
 * On API 23 and above, color lookups go straight to the framework. Below that, XML color state
 * lists are inflated here and cached per context.
 */
@SuppressLint("RestrictedAPI")
public final class AppCompatResources {
    /**
     * One TypedValue per thread, reused. Each getTypedValue call on a thread overwrites what the
     * previous one returned.
     */
    private static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
    /**
     * Weak keys let a context be collected while it has cache entries. WeakHashMap and SparseArray
     * are not synchronized, so every access holds cacheLock.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListCacheEntry>> colorCache = new WeakHashMap<>(0);
    private static final Object cacheLock = new Object();

    /**
     * add to cache
     *
     * @param context context
     * @param resId resource id
     * @param colorList color list
     */
    private static void addToCache(@NonNull Context context, int resId,
                                   @NonNull ColorStateList colorList) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            // Each entry keeps the configuration it was built under, so a later configuration
            // change can invalidate it.
            entries.append(resId, new ColorStateListCacheEntry(colorList,
                    context.getResources().getConfiguration()));
        }
    }

    /**
     * get color state list
     *
     * @param context context
     * @param resId resource id
     * @return color state list
     */
    @NonNull
    public static ColorStateList getColorStateList(@NonNull Context context, int resId) {
        // The cache is never read or filled on API 23 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }
        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) {
            return csl;
        }
        csl = inflateColorStateList(context, resId);
        if (csl != null) {
            addToCache(context, resId, csl);
            return csl;
        }
        // Reached for plain color values and for XML that failed to inflate.
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * get cached color state list
     *
     * @param context context
     * @param resId resource id
     * @return color state list
     */
    @Nullable
    private static ColorStateList getCachedColorStateList(@NonNull Context context, int resId) {
        synchronized (cacheLock) {
            SparseArray<ColorStateListCacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                ColorStateListCacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // An entry is reused only while the configuration matches. A stale entry is
                    // removed, and the caller re-inflates and re-caches it.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colorStateList;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
            return null;
        }
    }

    /**
     * get drawable
     *
     * @param context context
     * @param resId resource id
     * @return drawable
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    /**
     * get type value
     *
     * @return type value
     */
    private static TypedValue getTypedValue() {
        TypedValue tv = typedValueCache.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueCache.set(tv);
        }
        return tv;
    }

    /**
     * inflate color state list
     *
     * @param context context
     * @param resId resource id
     * @return color state list
     */
    @Nullable
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A plain color value is not an XML file, so there is nothing to parse here.
        if (isColorResource(context, resId)) {
            return null;
        }

        final Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflaterCompat.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        } finally {
            parser.close();
        }
    }

    /**
     * check is color resource
     *
     * @param context context
     * @param resId resource id
     * @return true if is color resource
     */
    private static boolean isColorResource(@NonNull Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = getTypedValue();
        // The true flag follows resource references down to the final value before its type is
        // checked.
        r.getValue(resId, value, true);
        return (value.type >= TypedValue.TYPE_FIRST_COLOR_INT &&
                value.type <= TypedValue.TYPE_LAST_COLOR_INT);
    }

    /**
     * color state list cache entry
     */
    private static class ColorStateListCacheEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        /**
         * color state list cache entry
         *
         * @param colorStateList color state list
         * @param configuration configuration
         */
        ColorStateListCacheEntry(@NonNull ColorStateList colorStateList,
        @NonNull Configuration configuration) {
            this.colorStateList = colorStateList;
            this.configuration = configuration;
        }
    }
}
