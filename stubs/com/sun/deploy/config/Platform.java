// Stand-in for the Java 8 runtime's deployment Platform: only the members this project calls.
package com.sun.deploy.config;

import java.util.Properties;

public abstract class Platform {
    public abstract String getUserHome();

    public abstract String getSystemHome();

    public abstract String getLocalStorageDir();

    public abstract void cacheCurrentConfig(Properties properties);

    /** The deployment's platform factory. */
    public static class Impl {
        public static Platform newInstance() {
            return new WinPlatform();
        }
    }
}
