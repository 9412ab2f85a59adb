package org.soldanex.memory;

import java.lang.reflect.Method;

public class GetKernel {
    /**
     * Reads an Android system property; "" when it is unset or cannot be read.
     */
    public static String get(String key) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure, including a missing class, falls to the catch.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The second argument is the default that SystemProperties returns for an unset key.
            return (String) get.invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
