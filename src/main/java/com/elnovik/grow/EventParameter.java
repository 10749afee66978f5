package com.elnovik.grow;

/**
 * Every value is stored as text, so both analytics networks receive the same strings.
 */
public class EventParameter {
    String name;
    String value;

    /**
     * Instances come only from the from() factories.
     */
    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * true is stored as "true" and false as "false".
     */
    public static EventParameter from(String name, boolean value) {
        String str = value ? "true" : "false";
        return new EventParameter(name, str);
    }

    /**
    * This generates an EventParameter for a boolean value.
    * @param name A string representing the name of the parameter.
    * @param value A boolean value that represents the value for this parameter.
    * @param trueString A string that will be used as the value if the boolean is true.
    * @param falseString A string that will be used as the value if the boolean is false.
    * */
    public static EventParameter from(String name, boolean value, String trueString, String falseString) {
        String str = value ? trueString : falseString;
        return new EventParameter(name, str);
    }

    public static EventParameter from(String name, String value) {
        return new EventParameter(name, value);
    }

    /**
     * from("count", 3) stores "3".
     */
    public static EventParameter from(String name, int value) {
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, long value) {
        return new EventParameter(name, String.valueOf(value));
    }


}
