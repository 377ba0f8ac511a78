package com.ez.internal.analysis.config.inputs;

/** A transaction selected as input. */
public class EZSourceTransaction extends EZObjectType {
}
