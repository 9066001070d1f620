/*
 * Provides the options type that CustomRequestManager stores. Any plain RequestOptions given to
 * that manager is first applied onto a new instance of this class. Every method keeps the base
 * behavior and only makes chained calls return this type.
 */
package com.zenvinix.mobile.custom;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Final subclass of RequestOptions. Each override only calls super and narrows the return type, so chained
 * calls keep CustomRequestOptions. The casts hold only while the superclass methods return an
 * instance of this class. A newly added chainable method needs the same override, or chaining
 * falls back to the base type.
 */
public final class CustomRequestOptions extends com.bumptech.glide.request.RequestOptions {
    @Override
    public CustomRequestOptions optionalFitCenter() {
        return (CustomRequestOptions) super.optionalFitCenter();
    }

    /**
     * Width and height are target pixels. override(200, 100) requests a 200 by 100 decode.
     */
    @Override
    public CustomRequestOptions override(int width, int height) {
        return (CustomRequestOptions) super.override(width, height);
    }

    @Override
    public CustomRequestOptions placeholder(int resourceId) {
        return (CustomRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public CustomRequestOptions placeholder(Drawable drawable) {
        return (CustomRequestOptions) super.placeholder(drawable);
    }

    @Override
    public CustomRequestOptions priority(Priority priority) {
        return (CustomRequestOptions) super.priority(priority);
    }

    /**
     * Y links the option to its value type, so mismatched pairs fail to compile.
     */
    @Override
    public <Y> CustomRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (CustomRequestOptions) super.set(option, value);
    }

    @Override
    public CustomRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (CustomRequestOptions) super.signature(key);
    }

    /**
     * The multiplier scales the target. 0.5 turns a 200 by 100 target into 100 by 50.
     */
    @Override
    public CustomRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestOptions skipMemoryCache(boolean skip) {
        return (CustomRequestOptions) super.skipMemoryCache(skip);
    }

    @Override
    public CustomRequestOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (CustomRequestOptions) super.transform(transformation);
    }

    @Override
    public CustomRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (CustomRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    /**
     * CustomRequestManager.setRequestOptions calls this on a new instance to turn plain RequestOptions options into this
     * type.
     */
    @Override
    public CustomRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (CustomRequestOptions) super.apply(other);
    }

    /**
     * After autoClone, a later change works on a copy instead of this instance. The copy comes
     * from clone and so keeps this class, which lets later casts hold.
     */
    @Override
    public CustomRequestOptions autoClone() {
        return (CustomRequestOptions) super.autoClone();
    }

    /**
     * centerCrop expects a matching transformation for the loaded resource type. The optional
     * variants below skip types that have none.
     */
    @Override
    public CustomRequestOptions centerCrop() {
        return (CustomRequestOptions) super.centerCrop();
    }

    /**
     * Object.clone keeps the runtime class, so the result is again CustomRequestOptions. Changing
     * the copy leaves the original unchanged.
     */
    @Override
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions decode(Class<?> clazz) {
        return (CustomRequestOptions) super.decode(clazz);
    }

    @Override
    public CustomRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.downsample(downsampleStrategy);
    }

    /**
     * The int is a resource id shown when the load fails.
     */
    @Override
    public CustomRequestOptions error(int value) {
        return (CustomRequestOptions) super.error(value);
    }

    @Override
    public CustomRequestOptions optionalCenterCrop() {
        return (CustomRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public CustomRequestOptions optionalCenterInside() {
        return (CustomRequestOptions) super.optionalCenterInside();
    }

    @Override
    public CustomRequestOptions optionalCircleCrop() {
        return (CustomRequestOptions) super.optionalCircleCrop();
    }
}
