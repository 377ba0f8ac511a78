package com.ez.internal.analysis.config.context;

/** Context marker of an input that carries no path information: no follow-up analysis is bound to it. */
public class IgnoreContext {
}
