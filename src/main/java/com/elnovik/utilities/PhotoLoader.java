/*
 * Plugs Photo models into Glide: the Factory wraps Glide's registered GlideUrl-to-stream loader in
 * a PhotoLoader, and the base class turns the string from getUrl into a GlideUrl and hands the
 * download to that loader.
 */
package com.elnovik.utilities;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.elnovik.model.Photo;

import java.io.InputStream;

/** Glide loader for {@link Photo} models: loads the photo's URL. */
public class PhotoLoader extends BaseGlideUrlLoader<Photo> {

    public static class Factory implements ModelLoaderFactory<Photo, InputStream> {
        @Override
        public ModelLoader<Photo, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new PhotoLoader(factories.buildModelLoader(GlideUrl.class, InputStream.class));
        }

        /**
         * The loader holds nothing of its own, so teardown has nothing to release.
         */
        @Override
        public void teardown() {
        }
    }

    public PhotoLoader(ModelLoader<GlideUrl, InputStream> urlLoader) {
        super(urlLoader);
    }

    @Override
    protected String getUrl(Photo model, int width, int height) {
        // The requested width and height are ignored, so every size loads the same URL.
        return model.getUrl();
    }
}
