/*
 * Declares the custom message permission name as a compile-time string constant.
 */
package com.aldemex.v24assistant;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.aldemex.v24assistant.permission.JPUSH_MESSAGE";
    }
}
