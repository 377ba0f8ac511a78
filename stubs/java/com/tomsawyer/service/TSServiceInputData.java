// Stand-in for the graph-drawing library: input of a layout service.
package com.tomsawyer.service;

public class TSServiceInputData {
}
