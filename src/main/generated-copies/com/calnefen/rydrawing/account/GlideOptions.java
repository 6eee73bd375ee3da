/*
 * Builds Glide request options while keeping the GlideOptions type through every chained call.
 * Most static factories create a new GlideOptions and call one RequestOptions setter on it.
 * Because that object is a GlideOptions, the call lands on the matching final override below,
 * which runs the superclass code and casts the result back. Six no-argument factories instead fill
 * a static field on first use and return that same object afterwards, so those fields are the only
 * state shared between callers. Factory results can be combined by chaining further instance calls
 * or through apply.
 */
package com.calnefen.rydrawing.account;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * 参见 {@link com.bumptech.glide.request.RequestOptions}
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    /**
     * Each override below only narrows the return type to GlideOptions so chained calls keep this
     * type. The casts hold as long as the RequestOptions methods return this object or a clone of
     * it. These six fields cache the shared options built by the no-argument factories.
     */
    private static GlideOptions centerCropOptions;
    private static GlideOptions centerInsideOptions;
    private static GlideOptions circleCropOptions;
    private static GlideOptions fitCenterOptions;
    private static GlideOptions dontTransformOptions;
    private static GlideOptions dontAnimateOptions;

    /**
     * @see RequestOptions#sizeMultiplier(float)
     */
    @CheckResult
    @NonNull
    public static GlideOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float value) {
        // Every static factory starts from a new GlideOptions, so each call returns a fresh object
        // carrying one setting. sizeMultiplier scales the target size: with 0.5, a 200 by 100
        // target loads at 100 by 50. The annotation limits the value to 0 through 1.
        return new GlideOptions().sizeMultiplier(value);
    }

    /**
     * @see RequestOptions#diskCacheStrategy(DiskCacheStrategy)
     */
    @CheckResult
    @NonNull
    public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy strategy) {
        // Each call yields a separate object holding only the strategy; to add more settings,
        // chain instance calls on the result or merge it into other options with apply.
        return new GlideOptions().diskCacheStrategy(strategy);
    }

    /**
     * @see RequestOptions#priority(Priority)
     */
    @CheckResult
    @NonNull
    public static GlideOptions priorityOf(@NonNull Priority priority) {
        // The priority passes unchanged to the priority override below, which calls
        // RequestOptions.priority and casts the returned object back to GlideOptions.
        return new GlideOptions().priority(priority);
    }

    /**
     * @see RequestOptions#y(int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@DrawableRes int placeholderId) {
        // The resource id goes to y as is; @DrawableRes lets lint flag an int that is not a
        // drawable resource id, but nothing here checks it at run time.
        return new GlideOptions().y(placeholderId);
    }

    /**
     * @see RequestOptions#z(Drawable)
     */
    @CheckResult
    @NonNull
    public static GlideOptions placeholderOf(@Nullable Drawable placeholderDrawable) {
        // placeholderOf(null) compiles and picks this overload, since null cannot become an int,
        // and the null reaches z unchanged as the @Nullable parameter allows.
        return new GlideOptions().z(placeholderDrawable);
    }

    /**
     * @see RequestOptions#V0(boolean)
     */
    @CheckResult
    @NonNull
    public static GlideOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        return new GlideOptions().V0(skipMemoryCache);
    }

    /**
     * @see RequestOptions#override(int, int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(@IntRange(from = 0) int width,
                                          @IntRange(from = 0) int height) {
        // Both sizes must be 0 or more per the annotations.
        return new GlideOptions().override(width, height);
    }

    /**
     * @see RequestOptions#D0(int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions overrideOf(@IntRange(from = 0) int size) {
        // overrideOf(300) passes one value to D0, whereas overrideOf(300, 200) goes to override
        // with width 300 and height 200, so the two overloads reach different superclass methods.
        return new GlideOptions().D0(size);
    }

    /**
     * @see RequestOptions#signature(Key)
     */
    @CheckResult
    @NonNull
    public static GlideOptions signatureOf(@NonNull Key signature) {
        // In Glide, requests whose signature keys differ are kept as separate cache entries, so
        // the key chosen here decides which cached result a load can reuse.
        return new GlideOptions().signature(signature);
    }

    /**
     * @see RequestOptions#H0(int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions fallbackOf(@DrawableRes int value) {
        // Mirrors placeholderOf: this int overload forwards a drawable resource id to H0, and the
        // Drawable overload below forwards a possibly null drawable to I0.
        return new GlideOptions().H0(value);
    }

    /**
     * @see RequestOptions#I0(Drawable)
     */
    @CheckResult
    @NonNull
    public static GlideOptions fallbackOf(@Nullable Drawable drawable) {
        // fallbackOf(null) resolves to this overload for the same reason as placeholderOf(null).
        return new GlideOptions().I0(drawable);
    }

    /**
     * @see RequestOptions#set(Option, Object)
     */
    @CheckResult
    @NonNull
    public static <T> GlideOptions setOption(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value to the option, so a value of the wrong type fails to
        // compile.
        return new GlideOptions().set(option, value);
    }

    /**
     * @see RequestOptions#decode(Class)
     */
    @CheckResult
    @NonNull
    public static GlideOptions decodeTypeOf(@NonNull Class<?> clazz) {
        // The Class<?> parameter accepts any class, for example Bitmap.class, and decode receives
        // it unchanged.
        return new GlideOptions().decode(clazz);
    }

    /**
     * @see RequestOptions#format(DecodeFormat)
     */
    @CheckResult
    @NonNull
    public static GlideOptions decodeFormatOf(@NonNull DecodeFormat format) {
        return new GlideOptions().format(format);
    }

    /**
     * @see RequestOptions#frame(long)
     */
    @CheckResult
    @NonNull
    public static GlideOptions frameOf(@IntRange(from = 0) long value) {
        // The value is a time in microseconds, as the frameTimeMicros parameter of frame names it;
        // 1.5 seconds into a video is 1500000.
        return new GlideOptions().frame(value);
    }

    /**
     * @see RequestOptions#downsample(DownsampleStrategy)
     */
    @CheckResult
    @NonNull
    public static GlideOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
        return new GlideOptions().downsample(strategy);
    }

    /**
     * @see RequestOptions#Y0(int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions timeoutOf(@IntRange(from = 0) int value) {
        // The annotation admits 0 and up; the Y0 override names its parameter timeoutMs, so
        // timeoutOf(2500) passes 2500 under that name.
        return new GlideOptions().Y0(value);
    }

    /**
     * @see RequestOptions#w(int)
     */
    @CheckResult
    @NonNull
    public static GlideOptions encodeQualityOf(@IntRange(from = 0, to = 100) int value) {
        // Quality is limited to 0 through 100 by the annotation.
        return new GlideOptions().w(value);
    }

    /**
     * @see RequestOptions#encodeFormat(Bitmap.CompressFormat)
     */
    @CheckResult
    @NonNull
    public static GlideOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        // Each factory result holds one setting, so format and quality are combined by merging,
        // for example encodeFormatOf(Bitmap.CompressFormat.JPEG).apply(encodeQualityOf(80)), whose
        // result stays a GlideOptions through the apply override.
        return new GlideOptions().encodeFormat(format);
    }

    /**
     * @see RequestOptions#a1(Transformation)
     */
    @CheckResult
    @NonNull
    public static GlideOptions transformOf(@NonNull Transformation<Bitmap> value) {
        // Only a Transformation<Bitmap> fits here; a transformation for another resource type
        // needs the generic C0 or d1, which take the resource class along with it.
        return new GlideOptions().a1(value);
    }

    /**
     * @see RequestOptions#e()
     */
    @CheckResult
    @NonNull
    public static GlideOptions dontTransform() {
        // Built on the first call and kept in a static field, so every later call returns the same
        // shared instance. The same holds for dontAnimate, centerCrop, fitCenter, centerInside and
        // circleCrop.
        if (dontTransformOptions == null) {
            // Callers receive this stored object itself, not a copy; clone gives a separate
            // GlideOptions to build on when the shared one must stay as it is.
            dontTransformOptions = new GlideOptions().e().c();
        }
        return dontTransformOptions;
    }

    /**
     * @see RequestOptions#E()
     */
    @CheckResult
    @NonNull
    public static GlideOptions dontAnimate() {
        // The null test is what limits building to the first call: while the field is null a new
        // object goes through E and then c, and afterwards the stored one is returned untouched.
        if (dontAnimateOptions == null) {
            dontAnimateOptions = new GlideOptions().E().c();
        }
        return dontAnimateOptions;
    }

    /**
     * @see RequestOptions#q()
     */
    @CheckResult
    @NonNull
    public static GlideOptions centerCrop() {
        // Same caching as dontTransform, with q followed by c building the stored object.
        if (centerCropOptions == null) {
            centerCropOptions = new GlideOptions().q().c();
        }
        return centerCropOptions;
    }

    /**
     * @see RequestOptions#g()
     */
    @CheckResult
    @NonNull
    public static GlideOptions fitCenter() {
        // As above, g then c build the object kept in fitCenterOptions.
        if (fitCenterOptions == null) {
            fitCenterOptions = new GlideOptions().g().c();
        }
        return fitCenterOptions;
    }

    /**
     * @see RequestOptions#r()
     */
    @CheckResult
    @NonNull
    public static GlideOptions centerInside() {
        // As above, r then c build the object kept in centerInsideOptions.
        if (centerInsideOptions == null) {
            centerInsideOptions = new GlideOptions().r().c();
        }
        return centerInsideOptions;
    }

    /**
     * @see RequestOptions#i()
     */
    @CheckResult
    @NonNull
    public static GlideOptions circleCrop() {
        // As above, i then c build the object kept in circleCropOptions.
        if (circleCropOptions == null) {
            circleCropOptions = new GlideOptions().i().c();
        }
        return circleCropOptions;
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions h1(boolean sizeMultiplier) {
        return (GlideOptions) super.h1(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat compressFormat) {
        return (GlideOptions) super.encodeFormat(compressFormat);
    }

    /**
     * The 0 to 100 bound stays on the override, so lint checks it for direct calls as well as for
     * encodeQualityOf.
     */
    @NonNull
    @CheckResult
    @Override
    public final GlideOptions w(@IntRange(from = 0, to = 100) int quality) {
        return (GlideOptions) super.w(quality);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions y(@DrawableRes int resourceId) {
        return (GlideOptions) super.y(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions z(@Nullable Drawable drawable) {
        return (GlideOptions) super.z(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions C(@DrawableRes int resourceId) {
        return (GlideOptions) super.C(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions D(@Nullable Drawable drawable) {
        return (GlideOptions) super.D(drawable);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions E() {
        return (GlideOptions) super.E();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions format(@NonNull DecodeFormat bitmapFormat) {
        return (GlideOptions) super.format(bitmapFormat);
    }

    /**
     * The parameter is a long, so frame times beyond the int range, such as 3000000000
     * microseconds, pass through without truncation.
     */
    @NonNull
    @CheckResult
    @Override
    public final GlideOptions frame(@IntRange(from = 0) long frameTimeMicros) {
        return (GlideOptions) super.frame(frameTimeMicros);
    }

    @NonNull
    @Override
    public final GlideOptions q0() {
        return (GlideOptions) super.q0();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions t0(boolean toTransformation) {
        return (GlideOptions) super.t0(toTransformation);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions v0() {
        return (GlideOptions) super.v0();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions w0() {
        return (GlideOptions) super.w0();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions x0() {
        return (GlideOptions) super.x0();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions y0() {
        return (GlideOptions) super.y0();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions A0(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.A0(transformation);
    }

    /**
     * Y ties the class and the transformation together: passing Bitmap.class requires a
     * Transformation<Bitmap>, and a mismatch fails to compile.
     */
    @NonNull
    @CheckResult
    @Override
    public final <Y> GlideOptions C0(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (GlideOptions) super.C0(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions D0(int overrideSize) {
        return (GlideOptions) super.D0(overrideSize);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions override(int width, int height) {
        // overrideOf(300, 200) arrives here with width 300 and height 200 and forwards them in the
        // same order.
        return (GlideOptions) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions H0(@DrawableRes int resourceId) {
        return (GlideOptions) super.H0(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions I0(@Nullable Drawable drawable) {
        return (GlideOptions) super.I0(drawable);
    }

    /**
     * apply merges the settings of o into these options.
     */
    @NonNull
    @CheckResult
    @Override
    public final GlideOptions apply(@NonNull RequestOptions o) {
        // Because this override returns GlideOptions, merging any RequestOptions, even a plain
        // one, into a GlideOptions keeps the chain typed.
        return (GlideOptions) super.apply(o);
    }

    @NonNull
    @Override
    public final GlideOptions c() {
        return (GlideOptions) super.c();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions e() {
        return (GlideOptions) super.e();
    }

    @NonNull
    @CheckResult
    @Override
    public final <T> GlideOptions set(@NonNull Option<T> option, @NonNull T value) {
        return (GlideOptions) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions g() {
        return (GlideOptions) super.g();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions signature(@NonNull Key key) {
        return (GlideOptions) super.signature(key);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions i() {
        return (GlideOptions) super.i();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * The cast relies on clone keeping the runtime class, so cloning a GlideOptions gives a
     * GlideOptions.
     */
    @CheckResult
    @Override
    public final GlideOptions clone() {
        // Unlike the other overrides, clone is not marked @NonNull.
        return (GlideOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions V0(boolean skipMemoryCache) {
        return (GlideOptions) super.V0(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions decode(@NonNull Class<?> clazz) {
        return (GlideOptions) super.decode(clazz);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions theme(@Nullable Resources.Theme theme) {
        // A null theme is allowed by the annotation and is passed on unchanged.
        return (GlideOptions) super.theme(theme);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions n() {
        return (GlideOptions) super.n();
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions Y0(@IntRange(from = 0) int timeoutMs) {
        return (GlideOptions) super.Y0(timeoutMs);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions a1(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.a1(transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions q() {
        return (GlideOptions) super.q();
    }

    /**
     * Same pairing rule as C0: the transformation's type argument must equal that of the resource
     * class.
     */
    @NonNull
    @CheckResult
    @Override
    public final <T> GlideOptions d1(@NonNull Class<T> resourceClass, @NonNull Transformation<T> transformation) {
        return (GlideOptions) super.d1(resourceClass, transformation);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions r() {
        return (GlideOptions) super.r();
    }

    @NonNull
    @CheckResult
    @SafeVarargs
    @Override
    public final GlideOptions f1(@NonNull Transformation<Bitmap>... transformations) {
        return (GlideOptions) super.f1(transformations);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @NonNull
    @CheckResult
    @Override
    public final GlideOptions g1(boolean isTransformationRequired) {
        return (GlideOptions) super.g1(isTransformationRequired);
    }
}
