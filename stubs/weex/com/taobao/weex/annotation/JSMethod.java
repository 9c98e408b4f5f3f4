// Stand-in for the Weex host's JSMethod (uni-app runtime, not served by any registry): just what
// this plugin uses, for compiling and testing. The host's own class wins in a real app.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module method that pages may call; the host finds it by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    boolean uiThread() default true;
}
