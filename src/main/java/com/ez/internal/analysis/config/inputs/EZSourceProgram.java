package com.ez.internal.analysis.config.inputs;

/** A program selected as input. */
public class EZSourceProgram extends EZObjectType {
}
