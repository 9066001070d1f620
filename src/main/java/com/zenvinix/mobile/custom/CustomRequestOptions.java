package com.zenvinix.mobile.custom;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Final subclass of c3.f_2. Each override only calls super and narrows the return type, so chained
 * calls keep CustomRequestOptions. The casts hold only while the superclass methods return an
 * instance of this class. A newly added chainable method needs the same override, or chaining
 * falls back to the base type.
 */
public final class CustomRequestOptions extends c3.f_2 {
    @Override
    public CustomRequestOptions T() {
        return (CustomRequestOptions) super.T();
    }

    @Override
    public CustomRequestOptions W(int i, int i2) {
        return (CustomRequestOptions) super.W(i, i2);
    }

    @Override
    public CustomRequestOptions X(int i) {
        return (CustomRequestOptions) super.X(i);
    }

    @Override
    public CustomRequestOptions Y(Drawable drawable) {
        return (CustomRequestOptions) super.Y(drawable);
    }

    @Override
    public CustomRequestOptions Z(Priority priority) {
        return (CustomRequestOptions) super.Z(priority);
    }

    @Override
    public <Y> CustomRequestOptions d0(l2.g_2<Y> option, Y y) {
        return (CustomRequestOptions) super.d0(option, y);
    }

    @Override
    public CustomRequestOptions e0(l2.f_2 key) {
        return (CustomRequestOptions) super.e0(key);
    }

    @Override
    public CustomRequestOptions f0(float v) {
        return (CustomRequestOptions) super.f0(v);
    }

    @Override
    public CustomRequestOptions g0(boolean b) {
        return (CustomRequestOptions) super.g0(b);
    }

    @Override
    public CustomRequestOptions j0(l2.l_2<Bitmap> transformation) {
        return (CustomRequestOptions) super.j0(transformation);
    }

    @Override
    public CustomRequestOptions l0(boolean b) {
        return (CustomRequestOptions) super.l0(b);
    }

    /**
     * CustomRequestManager.w calls this on a new instance to turn plain c3.f_2 options into this
     * type.
     */
    @Override
    public CustomRequestOptions b(c3.a_2<?> other) {
        return (CustomRequestOptions) super.b(other);
    }

    @Override
    public CustomRequestOptions c() {
        return (CustomRequestOptions) super.c();
    }

    @Override
    public CustomRequestOptions d() {
        return (CustomRequestOptions) super.d();
    }

    /**
     * Narrowed so copies can be chained without a cast.
     */
    @Override
    public CustomRequestOptions clone() {
        return (CustomRequestOptions) super.clone();
    }

    @Override
    public CustomRequestOptions g(Class<?> clazz) {
        return (CustomRequestOptions) super.g(clazz);
    }

    @Override
    public CustomRequestOptions h(o2.j_2 diskCacheStrategy) {
        return (CustomRequestOptions) super.h(diskCacheStrategy);
    }

    @Override
    public CustomRequestOptions j(DownsampleStrategy downsampleStrategy) {
        return (CustomRequestOptions) super.j(downsampleStrategy);
    }

    @Override
    public CustomRequestOptions l(int value) {
        return (CustomRequestOptions) super.l(value);
    }

    @Override
    public CustomRequestOptions Q() {
        return (CustomRequestOptions) super.Q();
    }

    @Override
    public CustomRequestOptions R() {
        return (CustomRequestOptions) super.R();
    }

    @Override
    public CustomRequestOptions S() {
        return (CustomRequestOptions) super.S();
    }
}
