// Stand-in for the R8 annotation that marks a synthetic lambda class with the method it calls.
package com.android.tools.r8.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface LambdaMethod {
  String holder();
  String method();
  String proto();
}
