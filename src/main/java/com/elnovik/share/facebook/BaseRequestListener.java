package com.elnovik.share.facebook;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
