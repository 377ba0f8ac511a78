package com.ez.cobol.callgraph.nodes;

/** Node type of the graphs (used as a filter type). */
public class IdmsSetNode {
}
