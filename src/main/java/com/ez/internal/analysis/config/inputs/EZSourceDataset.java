package com.ez.internal.analysis.config.inputs;

/** A data set selected as input. */
public class EZSourceDataset extends EZObjectType {
}
