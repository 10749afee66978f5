/*
 * Streams a commenter's avatar to Glide by building the avatar URL from the Comment's network and
 * network id, running it through the OkHttp client and returning the response body as a stream.
 * Glide calls loadData and then cleanup, which closes that body. It may call cancel to abort the
 * call in flight. getId gives the cache key.
 */
package com.elnovik.utilities;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Comment;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches a commenter's Facebook/Twitter avatar through the social host:
 * {socialHost}api3/comments/avatar/{authorNetwork}/{authorNetworkID}
 */
public class CommentAvatarFetcher implements DataFetcher<InputStream> {
    private static final String TAG = CommentAvatarFetcher.class.getSimpleName();

    private final Comment model;
    private final OkHttpClient client;
    private Call call;
    private ResponseBody body;

    public CommentAvatarFetcher(Comment model, OkHttpClient client) {
        this.model = model;
        this.client = client;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // socialHost is joined to the path with no separator, so it has to end in a slash; only
        // the network id is URL-encoded.
        String url = ElnoVikApplication.getinstance().config.socialHost + "api3/comments/avatar/"
                + model.getAuthorNetwork() + "/" + UrlEncoder.encode(model.getAuthorNetworkID());
        call = client.newCall(new Request.Builder().url(url).build());
        Response response = call.execute();
        body = response.body();
        // The body is stored before this check, so cleanup still closes it after a failed status
        // throws.
        if (!response.isSuccessful()) {
            throw new IOException("Avatar request failed: " + response.code() + " " + url);
        }
        return body.byteStream();
    }

    @Override
    public void cleanup() {
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "closing avatar stream", e);
            }
        }
    }

    @Override
    public String getId() {
        // For example network "tw" with id "42" gives the key "tw:42", which every comment from
        // that author shares.
        return model.getAuthorNetwork() + ":" + model.getAuthorNetworkID();
    }

    @Override
    public void cancel() {
        // Calling cancel before loadData has created a call does nothing.
        if (call != null) {
            call.cancel();
        }
    }
}
