package com.ez.internal.analysis.config.inputs;

/** A screen selected as input. */
public class EZSourceScreen extends EZObjectType {
}
