// Stand-in for the vendor Open SDK's request-parameter annotation
// (com.videogo.openapi.annotation.HttpParam): marks a field of a BaseInfo request object that is
// sent as the form parameter of the given name.
package com.videogo.openapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HttpParam {
    String name();
}
