package com.elnovik.utilities;

/**
 * A callback that runs once against a single target.
 */
public interface Action<T> {
    void act(T target);
}
