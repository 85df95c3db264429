package com.bravirel.assembly.common;

/**
 * 屏幕参数, filled in by the screens that measure the display.
 */
public class Variable {
    public static float DESITY;
    public static int WIDTH;
    public static int HEIGHT;
}
