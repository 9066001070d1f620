package com.zenvinix.mobile.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * Glide RequestManager that hands out CustomRequestBuilder instances and stores only
 * CustomRequestOptions.
 */
public class CustomRequestManager extends RequestManager {
    public CustomRequestManager(Glide glide,
                                Lifecycle lifecycle,
                                RequestManagerTreeNode treeNode,
                                Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The single place where builders are created. The casts in the other overrides depend on
     * super creating builders through here.
     */
    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> i(
            Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(e, this, resourceClass, f);
    }

    @Override
    public CustomRequestBuilder<Bitmap> j() {
        return (CustomRequestBuilder<Bitmap>) super.j();
    }

    @Override
    public CustomRequestBuilder<Drawable> k() {
        return (CustomRequestBuilder<Drawable>) super.k();
    }

    @Override
    public CustomRequestBuilder<Drawable> p(Uri uri) {
        return (CustomRequestBuilder<Drawable>) super.p(uri);
    }

    @Override
    public CustomRequestBuilder<Drawable> q(Object model) {
        return (CustomRequestBuilder<Drawable>) super.q(model);
    }

    @Override
    public CustomRequestBuilder<Drawable> r(String string) {
        return (CustomRequestBuilder<Drawable>) super.r(string);
    }

    /**
     * Wraps any options that are not already CustomRequestOptions, so super never receives the
     * plain type.
     */
    @Override
    protected void w(c3.f_2 toSet) {
        if (!(toSet instanceof CustomRequestOptions))
            toSet = new CustomRequestOptions().b(toSet);
        super.w(toSet);
    }
}
