// Stand-in for the Java 8 runtime's deployment WinPlatform: Windows' deployment layout built from this JVM.
package com.sun.deploy.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class WinPlatform extends Platform {
    private static final String DEPLOYMENT = File.separator + "Sun" + File.separator + "Java" + File.separator + "Deployment";

    /**
     * This stub puts the user home under user.home; the Windows runtime uses the user's
     * AppData\LocalLow folder.
     */
    public String getUserHome() {
        return System.getProperty("user.home") + DEPLOYMENT;
    }

    public String getSystemHome() {
        final String windir = System.getenv("WINDIR");
        return (windir != null ? windir : System.getProperty("java.home")) + DEPLOYMENT;
    }

    public String getLocalStorageDir() {
        return getUserHome();
    }

    public void cacheCurrentConfig(Properties properties) {
        final File home = new File(getUserHome());
        home.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(home, "deployment.properties"))) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
