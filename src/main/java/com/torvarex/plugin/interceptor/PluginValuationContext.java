/*
 * Extends Spring's method-based evaluation context so that chosen variable names can be blocked:
 * once a name is passed to addUnavailableVariable, any expression lookup of that name throws
 * instead of resolving.
 */
package com.torvarex.plugin.interceptor;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.lang.Nullable;

public class PluginValuationContext extends MethodBasedEvaluationContext {
    private final Set<String> unavailableVariables = new HashSet<>(1);


    public PluginValuationContext(Object rootObject,Method method,
                                       Object[] arguments, ParameterNameDiscoverer parameterNameDiscoverer) {
        super(rootObject, method, arguments, parameterNameDiscoverer);
    }

    public void addUnavailableVariable(String name) {
        this.unavailableVariables.add(name);
    }


    @Override
    @Nullable
    public Object lookupVariable(String name) {
        // Checked before the superclass lookup, so a blocked name fails even when it matches a
        // method parameter; the exception message is just the variable name.
        if (this.unavailableVariables.contains(name)) {
            throw new RuntimeException(name);
        }
        return super.lookupVariable(name);
    }
}
