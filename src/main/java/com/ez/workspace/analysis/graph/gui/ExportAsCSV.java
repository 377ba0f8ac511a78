package com.ez.workspace.analysis.graph.gui;

/**
 * Export of a one-direction program call graph as CSV, offered by the graphs view (graph manager attribute
 * "extraExportListImplementors"); it reads the attributes "mainframe project name", "graph direction" and
 * "graph limitation" that the call graph job sets along with it.
 */
public class ExportAsCSV {
}
