package com.britevex.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Just uses generict java Executors to create a FixedThreadPool
 */
public class DefaultBritevexExecutorServiceProivder {
  /**
   * Each call returns a new pool with exactly four worker threads.
   */
  public static ExecutorService create() {
    return Executors.newFixedThreadPool(4);
  }
}
