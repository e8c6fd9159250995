/*
 * Replaces the deployment platform object with a runtime subclass of Platform, built by ByteBuddy,
 * that sends every call to a WinPlatformInterceptor. Calls matching the storage-folder methods
 * here get folders redirected from the Sun\Java\Deployment tree to BB_DEPLOYMENT. Any other call
 * is piped to a wrapped WinPlatform. The user and system folders are worked out once, under a
 * lock, and cached.
 */
package com.melnofen.collaborate.jwsloader;

import com.sun.deploy.association.utility.WinRegistryWrapper;
import com.sun.deploy.config.Platform;
import com.sun.deploy.config.WinPlatform;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Pipe;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.matcher.ElementMatchers;

public class WinPlatformInterceptor {
    public  static final String SUN_JAVA_DEPLOYMENT = "Sun" + File.separator + "Java" + File.separator + "Deployment";
    public static final String THIS_COMPANY = "Blackboard";
    public static final String THIS_PRODUCT = "Blackboard Collaborate Launcher";
    /**
     * Not final, unlike the other constants, so it can be reassigned at run time.
     */
    public static String BB_DEPLOYMENT =  THIS_COMPANY + File.separator + THIS_PRODUCT  + File.separator + "Deployment";

    Platform impl;

    private String _userHomeLocal = null;
    private String _systemHome = null;

    WinPlatformInterceptor(Platform impl) {
        this.impl = impl;
    }

    public interface Forwarder<T, S> {
        T to(S target);
    }

    @RuntimeType
    public Object delegate(@Pipe Forwarder<Object, Platform> forwarder) {
        return forwarder.to(impl);
    }

    /**
     *
     * Overrides the Platform methods relating to storage folders.
     *
     * Returns a folder below the user's Local AppData directory, or the fallback user home.
     */
    synchronized public String getLocalStorageDir(){

        //store this value
        if (_userHomeLocal == null) {
            // The cache check means the registry is queried only until a value is stored; after
            // that every call returns the cached value.
            final String osName = System.getProperty("os.name");
            if (osName.startsWith("Windows")) {
                // for win32 platform, query for Local AppData dir
                final String hkey_path =
                        "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
                final String value_key = "Local AppData";
                final int HKEY_CURRENT_USER = 0x80000001;
                // Reads the Local AppData entry under HKEY_CURRENT_USER; a null result leaves the
                // field null, so the fallback below is used.
                final String val = WinRegistryWrapper.WinRegQueryValueEx(HKEY_CURRENT_USER, hkey_path, value_key);
                if (val != null) {
                    _userHomeLocal = Utils.concatPath(val, BB_DEPLOYMENT);
                }
            }
        }

        //fall back to the regular, non local appdata folder
        if (_userHomeLocal == null) {
            _userHomeLocal = getUserHomeFallback();
        }

        return _userHomeLocal;

    }

    public String getUserHome(){
        return getLocalStorageDir();
    }

    synchronized public String getSystemHome(){
        //replace the Sun\Java\Deployment part of the system home with the Blackboard deployment folder
        if( _systemHome == null){
            final String systemHome = impl.getSystemHome();
            // The match must be past index 0; with no match the field stays null and this call
            // returns null.
            if( systemHome.indexOf(SUN_JAVA_DEPLOYMENT) > 0){
                // Cutting at index minus one also drops the separator before Sun, e.g.
                // "C:\Windows\Sun\Java\Deployment" finds index 11, keeps "C:\Windows", then
                // appends BB_DEPLOYMENT.
                _systemHome = Utils.concatPath(systemHome.substring(0,systemHome.indexOf(SUN_JAVA_DEPLOYMENT) - 1), BB_DEPLOYMENT);
            }
        }
        return _systemHome;
    }

    /**
     * Overridden as a no-op; the current config is not cached.
     */
    public void cacheCurrentConfig(Properties paramProperties) {
    }

    /**
     *  fall back to the regular non local appdata folder
     */
    public String getUserHomeFallback() {
        String userPath = impl.getUserHome();
        // Unlike getSystemHome, a path without the Sun\Java\Deployment part is returned as impl
        // gave it.
        if (userPath.indexOf(SUN_JAVA_DEPLOYMENT) > 0) {
            userPath = Utils.concatPath(userPath.substring(0,userPath.indexOf(SUN_JAVA_DEPLOYMENT) - 1), BB_DEPLOYMENT);
        }
        return userPath;
    }

    public static class StaticMethods {

        private static ClassLoadingStrategy _strategy;

        /**
         * Must be called before newInstance, which loads the generated subclass with this
         * strategy.
         */
        public static void init(ClassLoadingStrategy strategy){
            _strategy = strategy;
        }

        /**
         * Tries three sources in order: the intercepting subclass, the original factory behind
         * zuper, then a plain WinPlatform; exceptions in the first two are ignored so the next
         * source is tried.
         */
        public static Platform newInstance(@SuperCall Callable<Platform> zuper) {
            Platform platformTarget = new WinPlatform();
            Platform result = null;
            WinPlatformInterceptor interceptor = new WinPlatformInterceptor(platformTarget);
            try {
                result = new ByteBuddy()
                        .subclass(Platform.class)
                        .method(ElementMatchers.any())
                        .intercept(MethodDelegation.to(interceptor).appendParameterBinder(Pipe.Binder.install(Forwarder.class)))
                        .make()
                        .load(WinPlatform.class.getClassLoader(), _strategy)
                        .getLoaded()
                        .newInstance();
            } catch (Exception bbe) {
                //noop
            }

            if (result == null){
                // Default to original behaviour of Impl.newInstance()
                try {
                    result = zuper.call();
                }catch (Exception e) {
                    //noop
                }
            }

            // Last resort: a WinPlatform with no folder redirection.
            if( result == null )
                result = new WinPlatform();

            return result;
        }


    }
}
