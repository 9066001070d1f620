/*
 * Glide RequestManager whose request builders and stored options are the custom subclasses. Calls
 * to as, asBitmap, asDrawable and load all lead to a CustomRequestBuilder. setRequestOptions turns
 * any options set on the manager into CustomRequestOptions first.
 */
package com.zenvinix.mobile.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

public class CustomRequestManager extends RequestManager {
    public CustomRequestManager(Glide glide,
                                Lifecycle lifecycle,
                                RequestManagerTreeNode treeNode,
                                Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder this manager hands out comes from here, and the casts in the methods below
     * depend on that.
     */
    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> as(
            Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * The cast relies on the base asBitmap getting its builder through the overridden as.
     */
    @Override
    public CustomRequestBuilder<Bitmap> asBitmap() {
        return (CustomRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Each load variant returns a Drawable builder, so load(x) matches asDrawable().load(x).
     */
    @Override
    public CustomRequestBuilder<Drawable> load(Uri uri) {
        return (CustomRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Object model) {
        return (CustomRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(String string) {
        return (CustomRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        // Options that are already the custom type pass through unchanged. Any other
        // RequestOptions is applied onto a fresh CustomRequestOptions, so the superclass always
        // receives the custom type.
        if (!(toSet instanceof CustomRequestOptions))
            toSet = new CustomRequestOptions().apply(toSet);
        super.setRequestOptions(toSet);
    }
}
