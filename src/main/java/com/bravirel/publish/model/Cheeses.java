package com.bravirel.publish.model;

/**
 * flag: true after the letter index moved the list, until the user scrolls it by touch.
 */
public class Cheeses {
	public static boolean flag = false;
}
