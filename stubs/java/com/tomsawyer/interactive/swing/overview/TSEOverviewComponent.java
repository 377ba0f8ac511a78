// Stand-in for the graph-drawing library: the overview of a drawing; it shows nothing.
package com.tomsawyer.interactive.swing.overview;

public class TSEOverviewComponent {
}
