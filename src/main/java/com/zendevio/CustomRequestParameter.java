/*
 * A name and value pair set once in the constructor and read back through the two getters.
 */
package com.zendevio;

class CustomRequestParameter {
    private final String mParamName;
    private final String mParamValue;

    CustomRequestParameter(String name, String value) {
        mParamName = name;
        mParamValue = value;
    }

    String getParamName() {
        return mParamName;
    }

    String getParamValue() {
        return mParamValue;
    }
}
