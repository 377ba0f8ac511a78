// Stand-in for the graph-drawing library: a layout worker; it does nothing.
package com.tomsawyer.interactive.command.editing;

public class TSBaseLayoutWorker {
}
