package com.torvarex.plugin.interceptor;

import java.util.Arrays;
import java.util.Objects;

/**
 * Cache key of a method of a target class: its name, return type and parameter types,
 * so that an interface method and its implementation share one key.
 */
public final class MethodNameClassKey {

    private final String methodName;

    private final Class<?> targetClass;

    private final Class<?> returnType;

    private final Class<?>[] parameterTypes;

    public MethodNameClassKey(String methodName, Class<?> targetClass, Class<?> returnType, Class<?>[] parameterTypes) {
        this.methodName = methodName;
        this.targetClass = targetClass;
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MethodNameClassKey)) {
            return false;
        }
        MethodNameClassKey key = (MethodNameClassKey) other;
        // targetClass may be null; methodName and returnType must not be, or equals throws.
        return methodName.equals(key.methodName) && Objects.equals(targetClass, key.targetClass)
                && returnType.equals(key.returnType) && Arrays.equals(parameterTypes, key.parameterTypes);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with the array hashed by content. The array is stored as
        // given, so it must not change once the key is in use.
        return Objects.hash(methodName, targetClass, returnType) * 31 + Arrays.hashCode(parameterTypes);
    }
}
