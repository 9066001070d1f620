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
 * Glide RequestBuilder whose chainable methods return CustomRequestBuilder, so a chain started
 * from CustomRequestManager keeps this type throughout. Every override only casts what super
 * returns. This works only while those methods return this builder or a copy of the same runtime
 * class. A chainable method left without an override here returns the plain RequestBuilder type
 * and breaks the chain's static type.
 */
public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so builders come from CustomRequestManager.i rather than from outside code.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager,
                         Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }


    @Override
    public CustomRequestBuilder<TranscodeType> m0(c3.e_2<TranscodeType> requestListener) {
        return (CustomRequestBuilder<TranscodeType>) super.m0(requestListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> b(c3.a_2<?> other) {
        return (CustomRequestBuilder<TranscodeType>) super.b(other);
    }

    /**
     * Copies must keep this type so that later chained calls still resolve to these overrides.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> g(Class<?> clazz) {
        return (CustomRequestBuilder<TranscodeType>) super.g(clazz);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> h(o2.j_2 diskCacheStrategy) {
        return (CustomRequestBuilder<TranscodeType>) super.h(diskCacheStrategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> j(DownsampleStrategy strategy) {
        return (CustomRequestBuilder<TranscodeType>) super.j(strategy);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> l(int value) {
        return (CustomRequestBuilder<TranscodeType>) super.l(value);
    }

    /**
     * The model-setting overrides (z0, A0, B0) narrow like the rest, so a load target can come
     * anywhere in the chain.
     */
    @Override
    public CustomRequestBuilder<TranscodeType> z0(Uri resourceUri) {
        return (CustomRequestBuilder<TranscodeType>) super.z0(resourceUri);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> A0(Object model) {
        return (CustomRequestBuilder<TranscodeType>) super.A0(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> B0(String string) {
        return (CustomRequestBuilder<TranscodeType>) super.B0(string);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> R() {
        return (CustomRequestBuilder<TranscodeType>) super.R();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> S() {
        return (CustomRequestBuilder<TranscodeType>) super.S();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> T() {
        return (CustomRequestBuilder<TranscodeType>) super.T();
    }

    @Override
    public CustomRequestBuilder<TranscodeType> W(int width, int height) {
        return (CustomRequestBuilder<TranscodeType>) super.W(width, height);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> X(int resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.X(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> Y(Drawable drawable) {
        return (CustomRequestBuilder<TranscodeType>) super.Y(drawable);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> Z(Priority priority) {
        return (CustomRequestBuilder<TranscodeType>) super.Z(priority);
    }

    @Override
    public <Y> CustomRequestBuilder<TranscodeType> d0(l2.g_2<Y> option, Y value) {
        return (CustomRequestBuilder<TranscodeType>) super.d0(option, value);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> e0(l2.f_2 key) {
        return (CustomRequestBuilder<TranscodeType>) super.e0(key);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> f0(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.f0(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> g0(boolean useAnimationPool) {
        return (CustomRequestBuilder<TranscodeType>) super.g0(useAnimationPool);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> E0(float sizeMultiplier) {
        return (CustomRequestBuilder<TranscodeType>) super.E0(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> j0(l2.l_2<Bitmap> transformation) {
        return (CustomRequestBuilder<TranscodeType>) super.j0(transformation);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> l0(boolean isTransformationRequired) {
        return (CustomRequestBuilder<TranscodeType>) super.l0(isTransformationRequired);
    }
}
