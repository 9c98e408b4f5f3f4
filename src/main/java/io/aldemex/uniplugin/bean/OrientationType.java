/*
 * Names the print rotations of 0, 90, 180 and 270 degrees, with ORIENTATION_DEFAULT_SELECT also
 * passing 0.
 */
package io.aldemex.uniplugin.bean;

enum OrientationType {
    ORIENTATION_DEFAULT_SELECT(0),

    /**
     * 0度
     */
    ORIENTATION_0(0),
    /**
     * 90度
     */
    ORIENTATION_90(90),

    /**
     * 180度
     */
    ORIENTATION_180(180),

    /**
     * 270度
     */
    ORIENTATION_270(270),
    ;
    OrientationType(int degrees) {

    }
}
