// Stand-in for Saripaar's @TextRule in the form the code uses (the served versions differ).
package com.mobsandgeeks.saripaar.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TextRule {
    int order();

    int minLength();

    int messageResId();
}
