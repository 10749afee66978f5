// Stand-in for the Twitter Kit core (Fabric; not served by any registry): a successful request's result.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
