/*
 * Java agent that, as the JVM starts, rewrites the deployment's platform factory so calls to
 * Platform$Impl.newInstance are delegated to WinPlatformInterceptor.StaticMethods. The interceptor
 * is first given the INJECTION loading strategy; the transformer then matches only that nested
 * class by its exact name.
 */
package com.melnofen.collaborate.jwsloader;

import java.lang.instrument.Instrumentation;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * The agent's start: puts WinPlatformInterceptor on the deployment's platform factory, Impl.newInstance().
 */
public class JwsLoader {
    /**
     * Runs as premain, so the transformer is installed before the launcher loads Platform$Impl;
     * AgentBuilder.Default does not retransform classes that are already loaded.
     */
    public static void premain(String args, Instrumentation inst) {
        WinPlatformInterceptor.StaticMethods.init(ClassLoadingStrategy.Default.INJECTION);
        new AgentBuilder.Default()
                .type(ElementMatchers.named("com.sun.deploy.config.Platform$Impl"))
                .transform(new AgentBuilder.Transformer() {
                    // Only the method named newInstance is replaced; the tests show the static
                    // delegate receiving the original factory call as a lambda.
                    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder, TypeDescription type, ClassLoader loader) {
                        return builder.method(ElementMatchers.named("newInstance"))
                                .intercept(MethodDelegation.to(WinPlatformInterceptor.StaticMethods.class));
                    }
                })
                .installOn(inst);
    }
}
