package bratania.android.res;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Resource utilities for Android Resource.
 * 
 */
public final class Ru {
    
    public static int resolveResourceId(Context context,
            int attrId,
            int defValue)
            throws Resources.NotFoundException {
        TypedValue typedValue = new TypedValue();
        // Resolves references, so resourceId is set only when the attribute points to a resource.
        // A raw value such as an inline color leaves it at 0.
        return context.getTheme().resolveAttribute(attrId, typedValue, true)
                ? typedValue.resourceId
                : defValue;
    }
    
    public static int resolveResourceId(Context context, int attrId)
            throws Resources.NotFoundException {
        // 0 is never a valid resource ID, so callers treat 0 as unresolved.
        return resolveResourceId(context, attrId, 0);
    }
    
    public static int resolveColor(Context context,
            TypedArray typedArray,
            int index,
            int defaultValue)
            throws Resources.NotFoundException {
        TypedValue typedValue = typedArray.peekValue(index);
        // peekValue gives null when the index has no value, and then the default is returned.
        if (typedValue == null) return defaultValue;
        // A TYPE_ATTRIBUTE value is a theme attribute reference that the TypedArray did not
        // resolve. Its data field holds the attribute ID, which is looked up in the theme below.
        if (typedValue.type != TypedValue.TYPE_ATTRIBUTE)
            return typedArray.getColor(index, defaultValue);
        
        TypedValue resolvedValue = new TypedValue();
        return context.getTheme().resolveAttribute(
                typedValue.data,
                resolvedValue,
                true)
                ? resolvedValue.data
                : defaultValue;
    }
    
    public static int getColor(Context context, int colorResId)
            throws Resources.NotFoundException {
        // Context.getColor is only available from API 23 (M). Older versions use the Resources
        // call, which does not take a theme.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getColor(colorResId)
                : context.getResources().getColor(colorResId);
    }
    
    public static int getAttrColor(Context context,
            int attrColorResId,
            int defaultValue)
            throws Resources.NotFoundException {
        // This relies on 0 meaning the attribute did not resolve to a resource ID, as returned by
        // resolveResourceId.
        int attrValue = resolveResourceId(context, attrColorResId);
        return attrValue != 0
                ? getColor(context, attrValue)
                : defaultValue;
    }
    
    public static Drawable getDrawable(Context context, int drawableResId)
            throws Resources.NotFoundException {
        // Context.getDrawable is only available from API 21 (Lollipop). Older versions use the
        // Resources call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? context.getDrawable(drawableResId)
                : context.getResources().getDrawable(drawableResId);
    }
    
    public static Drawable getAttrDrawable(Context context,
            int attrDrawableResId,
            int defaultValue)
            throws Resources.NotFoundException {
        // When the attribute does not resolve, defaultValue is used as the resource ID to load.
        // When that is 0, the method returns null.
        int attrValue = resolveResourceId(context, attrDrawableResId, defaultValue);
        return attrValue != 0
                ? getDrawable(context, attrValue)
                : null;
    }
    
    public static Drawable getAttrDrawable(Context context, int attrResId)
            throws Resources.NotFoundException {
        return getAttrDrawable(context, attrResId, 0);
    }
    
    /**
     * Gets the resource URI base on this pattern: {@code "android.resource://<i>package</i>/<i>resId</i>"}
     * 
     * @param context context.
     * @param resId resource ID.
     * @return the resource URI of the resource.
     */
    public static Uri getResIdUri(Context context, int resId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(resId))
                .build();
    }
    
    /**
     * Gets the resource URI base on this pattern:
     * {@code "android.resource://<i>package</i>/<i>type</i>/<i>name</i>"}
     * 
     * @param context context.
     * @param resId resource ID.
     * @return the resource URI of the resource.
     */
    public static Uri getResNameUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" //$NON-NLS-1$
                + context.getResources().getResourceName(resId).replace(':', URI_PATH_SEPARATOR));
    }
    
    /**
     * Gets the asset URI.
     * 
     * @param context context.
     * @param assetName asset name.
     * @return asset URI.
     */
    public static Uri getAssetUri(Context context, String assetName) {
        StringBuilder builder = new StringBuilder();
        builder.append(ContentResolver.SCHEME_FILE).append("://") //$NON-NLS-1$
                .append(URI_PATH_SEPARATOR) //
                .append(ANDROID_ASSET) //
                .append(URI_PATH_SEPARATOR) //
                .append(assetName);
        
        return Uri.parse(builder.toString());
    }
    
    // /////////////////////////////////////////////////////////////////////
    // //////// UTILITY METHODS FOR CONVERTING DP & SP UNITS //////////////
    // /////////////////////////////////////////////////////////////////////
    
    /**
     * Converts from DP unit to pixel.
     * 
     * @param context the context.
     * @param dip dip value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionDip(Context context, float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }
    
    /**
     * Converts from DP unit to pixel.
     * 
     * @param res the resource.
     * @param dip dip value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionDip(Resources res, float dip) {
        return applyDimensionDip(res.getDisplayMetrics(), dip);
    }
    
    /**
     * Converts from DP unit to pixel.
     * 
     * @param metrics the display metrics to be used for conversion.
     * @param dip dip value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionDip(DisplayMetrics metrics, float dip) {
        // The result depends on the density in the metrics. For example, 16 dip at a density of
        // 2.0 gives 32 pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
    }
    
    /**
     * Converts from SP unit to pixel.
     * 
     * @param context the context.
     * @param sp sp value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionSp(Context context, float sp) {
        return applyDimensionSp(context.getResources(), sp);
    }
    
    /**
     * Converts from SP unit to pixel.
     * 
     * @param res the resource.
     * @param sp sp value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionSp(Resources res, float sp) {
        return applyDimensionSp(res.getDisplayMetrics(), sp);
    }
    
    /**
     * Converts from SP unit to pixel.
     * 
     * @param metrics the display metrics to be used for conversion.
     * @param sp sp value to convert.
     * @return the converted value in pixel.
     */
    public static float applyDimensionSp(DisplayMetrics metrics, float sp) {
        // SP also applies the user's font scale on top of density, so the same value may convert
        // differently from DIP.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
    }
    
    /**
     * Wrapper method of both two {@link Html#fromHtml(String)} methods.
     * 
     * @param html HTML block to convert.
     * @return the converted HTML text.
     */
    public static Spanned fromHtml(String html) {
        // The single-argument fromHtml is deprecated from API 24 (N). FROM_HTML_MODE_LEGACY keeps
        // the same output on both paths.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }
    
    /**
     * Gets the string resource as HTML string. See also {@link #fromHtml(String)}.
     * 
     * @param context the context.
     * @param resId the string resource ID.
     * @return converted HTML string.
     */
    public static Spanned fromHtml(Context context, int resId)
            throws Resources.NotFoundException {
        return fromHtml(context.getString(resId));
    }
    
    /**
     * Gets the string resource as HTML string. See also {@link #fromHtml(String)}. This method will format the string
     * before coverting to HTML string.
     * 
     * @param context the context.
     * @param resId the string resource ID.
     * @param formatArgs format arguments.
     * @return converted HTML string.
     */
    public static Spanned fromHtml(Context context, int resId, Object... formatArgs)
            throws Resources.NotFoundException {
        // The format arguments are applied before HTML parsing. Any markup inside the arguments is
        // therefore parsed as HTML too.
        return fromHtml(context.getString(resId, formatArgs));
    }
    
    // /////////////////////////////////////////////////////////////////////
    // /////// UTILITY METHODS FOR COMPARING PRIMITIVE TYPES //////////////
    // /////////////////////////////////////////////////////////////////////
    
    /**
     * Check whether two integer resources are equal.
     * 
     * @param res resources.
     * @param resId1 first resource.
     * @param resId2 second resource.
     * @return {@code true}/{@code false}.
     */
    public static boolean sameInt(Resources res, int resId1, int resId2)
            throws Resources.NotFoundException {
        return res.getInteger(resId1) == res.getInteger(resId2);
    }
    
    /**
     * Check whether two integer resources are equal.
     * 
     * @param context context.
     * @param resId1 first resource.
     * @param resId2 second resource.
     * @return {@code true}/{@code false}.
     */
    public static boolean sameInt(Context context, int resId1, int resId2)
            throws Resources.NotFoundException {
        return sameInt(context.getResources(), resId1, resId2);
    }
    
    /**
     * Check whether two boolean resources are equal.
     * 
     * @param res resources.
     * @param resId1 first resource.
     * @param resId2 second resource.
     * @return {@code true}/{@code false}.
     */
    public static boolean sameBool(Resources res, int resId1, int resId2)
            throws Resources.NotFoundException {
        return res.getBoolean(resId1) == res.getBoolean(resId2);
    }
    
    /**
     * Check whether two boolean resources are equal.
     * 
     * @param context context.
     * @param resId1 first resource.
     * @param resId2 second resource.
     * @return {@code true}/{@code false}.
     */
    public static boolean sameBool(Context context, int resId1, int resId2)
            throws Resources.NotFoundException {
        return sameBool(context.getResources(), resId1, resId2);
    }
    
    /**
     * Checks if all permissions are granted.
     * 
     * @param context context.
     * @param permissions a list of permissions.
     * @return {@code true} only if all permissions are granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // This stops at the first denied permission. With no permissions given, it returns true.
        // The calling-or-self check also counts the permissions of an IPC caller.
        for (String p : permissions)
            if (context.checkCallingOrSelfPermission(p) == PackageManager.PERMISSION_DENIED) return false;
        return true;
    }
    
    public static final String DIR_XML = "xml"; //$NON-NLS-1$
    
    public static final String DIR_VALUES = "values"; //$NON-NLS-1$
    
    public static final String DIR_ANIM = "anim"; //$NON-NLS-1$
    
    public static final String DIR_ANIMATOR = "animator"; //$NON-NLS-1$
    
    public static final String DIR_TRANSITION = "transition"; //$NON-NLS-1$
    
    public static final String DIR_DRAWABLE = "drawable"; //$NON-NLS-1$
    
    public static final String DIR_INTERPOLATOR = "interpolator"; //$NON-NLS-1$
    
    public static final String DIR_COLOR = "color"; //$NON-NLS-1$
    
    public static final String DIR_MIPMAP = "mipmap"; //$NON-NLS-1$
    
    public static final String DIR_LAYOUT = "layout"; //$NON-NLS-1$
    
    public static final String DIR_MENU = "menu"; //$NON-NLS-1$
    
    public static final String DIR_RAW = "raw"; //$NON-NLS-1$
    
    /**
     * What URI that uses to separate between parts.
     * 
     */
    public static final char URI_PATH_SEPARATOR = '/';
    
    /**
     * What asset path uses to separator between parts.
     * 
     */
    public static final char ASSET_PATH_SEPARATOR = '/';
    
    /**
     * URI Asset.
     * 
     */
    public static final String ANDROID_ASSET = "android_asset"; //$NON-NLS-1$
    
    private Ru() {
    }
}
