/*
 * Logs pass or fail results for hand-run checks at info level under one tag. It never throws, so a
 * failed check does not stop the caller.
 */
package com.elnovik.adapters.tests;

import android.util.Log;

public class Assert {
    public static String TAG = "Assert";

    public static void  AssertBool( String testcase , boolean value , boolean expected) {
        if(value != expected) {
            Log.i(TAG , testcase + " Failed expected "+expected + " but got "+value) ;
            return ;
        }
        Log.i(TAG , testcase + " OKAY!");
        return ;
    }


    public static void  AssertInt(String testcase , int value , int expected) {
        if(value != expected) {
            Log.i(TAG , testcase + "Failed expected "+expected+" but got "+value) ;
            return ;
        }
        Log.i(TAG , testcase + " OKAY!");
    }

    /**
     * Compares using equals on obj1, so obj1 must not be null; obj2 may be.
     */
    public static void AssertEq(String testcase , Object obj1 , Object obj2) {
        if(!obj1.equals(obj2)) {
            Log.i(TAG , testcase + "Failed expected equals objects") ;
            return ;
        }
        Log.i(TAG , testcase + " OKAY!") ;
    }

    /**
     * Writes under the tag plus a suffix, which keeps plain messages apart from check results.
     */
    public static void  Log(String msg) {
        Log.i(TAG+"_log" , msg);
    }
}
