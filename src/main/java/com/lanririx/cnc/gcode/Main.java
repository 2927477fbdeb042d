/*
 * Standalone entry point that only prints a greeting and uses none of the parser code.
 */
package com.lanririx.cnc.gcode;

public class Main {
    public static void main(String[] args) {
        System.out.println("Hello world!");
    }
}
