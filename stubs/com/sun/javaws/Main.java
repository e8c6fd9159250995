// Stand-in for Java Web Start's launcher: the host that asks the deployment for its platform, and no more.
package com.sun.javaws;

import com.sun.deploy.config.Platform;

import java.util.Properties;

public class Main {
    public static void main(String[] args) {
        final Platform platform = Platform.Impl.newInstance();
        platform.cacheCurrentConfig(new Properties());
        System.out.println("platform: " + platform);
        System.out.println("user home: " + platform.getUserHome());
        System.out.println("local storage dir: " + platform.getLocalStorageDir());
        System.out.println("system home: " + platform.getSystemHome());
    }
}
