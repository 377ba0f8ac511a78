package com.ez.internal.analysis.config.inputs;

/** A Java program selected as input. */
public class EZJavaProgram extends EZObjectType {
}
