/*
 * Narrows the return type of each chainable Glide RequestBuilder method to CustomRequestBuilder. A
 * chain such as load(uri).override(w, h).placeholder(id) keeps this type from start to end. Every
 * override only delegates to the superclass and casts its result, so no option is stored or
 * changed here. CustomRequestManager.as is where these builders are created. Each cast holds only
 * while the base method hands back this builder or a copy of its runtime class.
 */
package com.zenvinix.mobile.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * TranscodeType is the resource type the finished request delivers, such as the Bitmap or Drawable
 * that CustomRequestManager picks.
 */
public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so only code in this package, such as CustomRequestManager.as, can create
     * one. The arguments pass unchanged to RequestBuilder.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager,
                         Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @Override
    public CustomRequestBuilder<TranscodeType> addListener(com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (CustomRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }

    /**
     * Merges the given options into this builder's options. The argument may be any
     * BaseRequestOptions, including a plain RequestOptions, and the result is still this type.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (CustomRequestBuilder<TranscodeType>) super.apply(other);
    }

    /**
     * Object.clone keeps the runtime class, so a clone of a CustomRequestBuilder is again one and
     * the cast succeeds. Changing the copy leaves this builder unchanged.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> decode(Class<?> clazz) {
        return (CustomRequestBuilder<TranscodeType>) super.decode(clazz);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (CustomRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    /**
     * The int is a resource id shown when the load fails, as opposed to placeholder, which shows
     * while loading.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> error(int value) {
        return (CustomRequestBuilder<TranscodeType>) super.error(value);
    }

    /**
     * The load overrides (Uri, Object, String) narrow like the rest, so a load target can come
     * anywhere in the chain.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> load(Uri resourceUri) {
        return (CustomRequestBuilder<TranscodeType>) super.load(resourceUri);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        return (CustomRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(String string) {
        return (CustomRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCenterInside() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> optionalFitCenter() {
        return (CustomRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    /**
     * Width and height are the target size in pixels. For example, override(200, 100) decodes
     * toward 200 by 100 whatever the view size.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        return (CustomRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return (CustomRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> priority(Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.priority(priority);
    }

    /**
     * The shared type parameter Y ties the value to the option, so an Option<Integer> accepts only
     * an Integer.
     */
    @Override
    public <Y> CustomRequestBuilder<TranscodeType> set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (CustomRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (CustomRequestBuilder<TranscodeType>) super.signature(key);
    }

    /**
     * Scales the target size. For example, 0.5 with a 200 by 100 target loads at 100 by 50.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (CustomRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    /**
     * Uses the same multiplier rule to request a smaller copy that shows until the full load
     * completes.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Only Bitmap transformations are accepted here.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (CustomRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (CustomRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }
}
