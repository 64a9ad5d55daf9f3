package com.valrotra.documentation;

import com.valrotra.datamodel.result.Result;

import java.lang.reflect.Method;

/**
 * Describes one service: its name, type, reflected class and method, and result class.
 */
public interface ServiceEntry {
    String getName();
    String getType();
    Class<?> getServiceClass();
    Method getServiceMethod();
    Class<? extends Result> getResultClass();
}
