package com.ez.internal.analysis.config.inputs;

/** A JCL job selected as input. */
public class EZJobInputType extends EZObjectType {
}
