// Stand-in for the graph-drawing library: a canvas command; it does nothing.
package com.tomsawyer.interactive.command;

public class TSCommand {

	public void setCoalesced(boolean coalesced) {
	}
}
