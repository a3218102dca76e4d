package com.teldatro.kernel.shared;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public interface Config {

    String getString(String key, String defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    /**
     * A system property first, then an environment variable, then the default.
     */
    enum ConfigPriority implements Config {
        SYSTEM_PROPERTY_THEN_ENV;

        public static Config option() {
            return SYSTEM_PROPERTY_THEN_ENV;
        }

        @Override
        public String getString(String key, String defaultValue) {
            String value = System.getProperty(key);
            if (value == null) {
                value = System.getenv(key);
            }
            return value == null ? defaultValue : value;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return Boolean.parseBoolean(getString(key, String.valueOf(defaultValue)));
        }
    }
}
