package com.sylania.selenium;

import java.util.HashMap;
import java.util.Map;

/** A method call's arguments as Dart sends them, given as key, value, ... */
public final class Args {
    public static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return args;
    }
}
