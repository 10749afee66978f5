package com.elnovik.social;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * A social network the user can sign in with; the sign-in result arrives through onActivityResult.
 */
public abstract class SocialNetwork {

    public abstract boolean isLoggedIn();

    public abstract void login(Fragment fragment);

    public abstract void logout();

    public abstract String getAccessToken();

    public abstract String getAccessSecret();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
