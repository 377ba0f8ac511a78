package com.ez.internal.analysis.config.inputs;

/** The program whose flow chart is asked for (from the program flow graph). */
public class EZFlowChartPrg extends EZObjectType {
}
