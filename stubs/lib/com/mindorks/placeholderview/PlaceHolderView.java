// Stand-in for PlaceHolderView (com.mindorks) com.mindorks.placeholderview.PlaceHolderView (unserved): a RecyclerView that binds annotated view classes.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mindorks.placeholderview.annotations.Click;
import com.mindorks.placeholderview.annotations.Layout;
import com.mindorks.placeholderview.annotations.NonReusable;
import com.mindorks.placeholderview.annotations.Resolve;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each added object is one row: its class's @Layout is inflated, @View fields are set to the
 * views with those ids, @Click methods run when those views are tapped, then @Resolve methods run.
 */
public class PlaceHolderView extends RecyclerView {

    private final List<Object> resolvers = new ArrayList<>();
    private final List<Object> viewTypeKeys = new ArrayList<>();
    private final ResolverAdapter adapter = new ResolverAdapter();

    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaceHolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new SmoothLinearLayoutManager(context));
        setAdapter(adapter);
    }

    public <T> PlaceHolderView addView(T resolver) {
        resolvers.add(resolver);
        adapter.notifyItemInserted(resolvers.size() - 1);
        return this;
    }

    public <T> PlaceHolderView addView(int position, T resolver) throws IndexOutOfBoundsException {
        resolvers.add(position, resolver);
        adapter.notifyItemInserted(position);
        return this;
    }

    public void removeView(int position) throws IndexOutOfBoundsException {
        resolvers.remove(position);
        adapter.notifyItemRemoved(position);
    }

    public int getViewCount() {
        return resolvers.size();
    }

    /** A @NonReusable object gets a view type of its own; other objects share one per class. */
    private int viewTypeOf(Object resolver) {
        Object key = resolver.getClass().isAnnotationPresent(NonReusable.class) ? resolver : resolver.getClass();
        for (int i = 0; i < viewTypeKeys.size(); i++) {
            if (viewTypeKeys.get(i) == key) {
                return i;
            }
        }
        viewTypeKeys.add(key);
        return viewTypeKeys.size() - 1;
    }

    private static void bind(final Object resolver, android.view.View itemView) {
        for (Class<?> c = resolver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                com.mindorks.placeholderview.annotations.View view =
                        field.getAnnotation(com.mindorks.placeholderview.annotations.View.class);
                if (view != null) {
                    try {
                        field.setAccessible(true);
                        field.set(resolver, itemView.findViewById(view.value()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (final Method method : c.getDeclaredMethods()) {
                Click click = method.getAnnotation(Click.class);
                android.view.View target = click == null ? null : itemView.findViewById(click.value());
                if (target != null) {
                    method.setAccessible(true);
                    target.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            invoke(method, resolver);
                        }
                    });
                }
            }
        }
        for (Class<?> c = resolver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Resolve.class)) {
                    method.setAccessible(true);
                    invoke(method, resolver);
                }
            }
        }
    }

    private static void invoke(Method method, Object resolver) {
        try {
            method.invoke(resolver);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private class ResolverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return viewTypeOf(resolvers.get(position));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Object key = viewTypeKeys.get(viewType);
            Class<?> type = key instanceof Class ? (Class<?>) key : key.getClass();
            Layout layout = type.getAnnotation(Layout.class);
            if (layout == null) {
                throw new IllegalStateException(type.getName() + " has no @Layout");
            }
            android.view.View itemView = LayoutInflater.from(parent.getContext()).inflate(layout.value(), parent, false);
            return new RecyclerView.ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bind(resolvers.get(position), holder.itemView);
        }

        @Override
        public int getItemCount() {
            return resolvers.size();
        }
    }
}
