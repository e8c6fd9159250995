/*
 * Installs the agent once into this JVM, then checks the intercepted factory's platform: paths
 * under BB_DEPLOYMENT instead of Sun\Java\Deployment, Windows local storage read from a registry
 * value, no config written on cache, and other calls forwarded to the wrapped WinPlatform. Each
 * test runs with user.home set to a fresh temporary folder and os.name set to Linux.
 */
package com.melnofen.collaborate.jwsloader;

import static com.melnofen.collaborate.jwsloader.WinPlatformInterceptor.BB_DEPLOYMENT;
import static org.junit.Assert.*;

import com.sun.deploy.config.Platform;
import com.sun.deploy.config.WinPlatform;

import java.io.File;
import java.util.Properties;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class WinPlatformInterceptorTest {
    /**
     * Key and value name joined by a backslash, the form under which the registry stub reads the
     * value as a system property.
     */
    private static final String LOCAL_APPDATA =
            "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Local AppData";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so this copy lets reset undo every property that
     * test changed.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private String home;

    /**
     * Must run before any test touches Platform.Impl, since classes loaded earlier are not
     * transformed.
     */
    @BeforeClass public static void startAgent() {
        JwsLoader.premain(null, ByteBuddyAgent.install());
    }

    @Before public void setUp() {
        home = tmp.getRoot().getPath();
        System.setProperty("user.home", home);
        // A non-Windows name, so the registry lookup for local storage only happens in tests that
        // set os.name themselves.
        System.setProperty("os.name", "Linux");
    }

    @After public void reset() {
        System.setProperties(saved);
        // Restores INJECTION after the fallback test cleared it with init(null), so later tests
        // get the interceptor again.
        WinPlatformInterceptor.StaticMethods.init(ClassLoadingStrategy.Default.INJECTION);
    }

    @Test public void factoryGivesInterceptedPlatformWithLauncherFolders() {
        Platform platform = Platform.Impl.newInstance();
        assertFalse(platform instanceof WinPlatform);
        assertEquals(home + File.separator + BB_DEPLOYMENT, platform.getUserHome());
    }

    @Test public void localStorageOnWindowsComesFromRegistry() {
        System.setProperty("os.name", "Windows 10");
        System.setProperty(LOCAL_APPDATA, "C:\\Local");
        Platform platform = Platform.Impl.newInstance();
        assertEquals("C:\\Local" + File.separator + BB_DEPLOYMENT, platform.getLocalStorageDir());
        // On Windows the user home follows local storage: both are C:\Local, the separator and
        // BB_DEPLOYMENT.
        assertEquals(platform.getLocalStorageDir(), platform.getUserHome());
    }

    @Test public void withoutRegistryValueUserHomeFallsBack() {
        System.setProperty("os.name", "Windows 10");
        // No registry value is set, so local storage falls back to user.home plus BB_DEPLOYMENT.
        assertEquals(home + File.separator + BB_DEPLOYMENT, Platform.Impl.newInstance().getLocalStorageDir());
    }

    @Test public void pathsWithoutSunJavaDeploymentAreNotMoved() {
        // Wraps a WinPlatform whose paths lack Sun\Java\Deployment: the user home passes through
        // unchanged and the system home becomes null.
        WinPlatformInterceptor interceptor = new WinPlatformInterceptor(new WinPlatform() {
            public String getUserHome() { return "/other"; }
            public String getSystemHome() { return "/other"; }
        });
        assertEquals("/other", interceptor.getUserHomeFallback());
        assertNull(interceptor.getSystemHome());
    }

    @Test public void systemHomeMovesToLauncherFolder() {
        // Holds only while WINDIR is unset, because the wrapped WinPlatform then builds its system
        // home from java.home.
        assertEquals(System.getProperty("java.home") + File.separator + BB_DEPLOYMENT,
                Platform.Impl.newInstance().getSystemHome());
    }

    @Test public void cacheCurrentConfigWritesNothing() {
        Platform.Impl.newInstance().cacheCurrentConfig(new Properties());
        // The wrapped WinPlatform would create folders under user.home, so an empty temporary
        // folder shows the call was not passed on.
        assertEquals(0, tmp.getRoot().list().length);
    }

    @Test public void otherCallsReachWrappedPlatform() {
        // The class@hash string of the wrapped WinPlatform shows that toString reached it.
        assertTrue(Platform.Impl.newInstance().toString().startsWith(WinPlatform.class.getName() + "@"));
    }

    @Test public void factoryFallsBackToOriginalThenWinPlatform() {
        // With no loading strategy, newInstance returns the original factory's result unchanged,
        // or a plain WinPlatform when that factory throws.
        WinPlatformInterceptor.StaticMethods.init(null);
        Platform original = new WinPlatform();
        assertSame(original, WinPlatformInterceptor.StaticMethods.newInstance(() -> original));
        assertEquals(WinPlatform.class, WinPlatformInterceptor.StaticMethods.newInstance(() -> {
            throw new IllegalStateException();
        }).getClass());
    }
}
