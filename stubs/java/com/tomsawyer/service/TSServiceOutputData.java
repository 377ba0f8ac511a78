// Stand-in for the graph-drawing library: output of a layout service.
package com.tomsawyer.service;

public class TSServiceOutputData {
}
