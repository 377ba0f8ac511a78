// Stand-in for the graph-drawing library: a canvas tool; the canvas sends it no event.
package com.tomsawyer.interactive.swing.tool;

public class TSTool {
}
