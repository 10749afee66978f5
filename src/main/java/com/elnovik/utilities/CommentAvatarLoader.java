/*
 * A Glide stream model loader that turns a Comment into an avatar InputStream by handing the
 * comment and the loader's OkHttpClient to CommentAvatarFetcher. The nested Factory is what Glide
 * calls to build loaders, and every loader it builds gets the same ModelCache instance.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.elnovik.model.Comment;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

public class CommentAvatarLoader implements StreamModelLoader<Comment> {
    final OkHttpClient client = new OkHttpClient();

    public static class Factory implements ModelLoaderFactory<Comment, InputStream> {

        /**
         * One cache per factory, sized 500, handed to every loader this factory builds.
         */
        private final ModelCache<Comment, InputStream> modelCache = new ModelCache<>(500);

        @Override
        public ModelLoader<Comment, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new CommentAvatarLoader(context, modelCache);
        }

        @Override public void teardown() {

        }
    }

    private final ModelCache<Comment, InputStream> cache;

    public CommentAvatarLoader(Context context, ModelCache<Comment, InputStream> cache) {
        this.cache = cache;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Comment model, int width, int height) {
        // Width and height are not passed on; each request gets a new fetcher that shares this
        // loader's client.
        return new CommentAvatarFetcher(model, client);
    }
}
