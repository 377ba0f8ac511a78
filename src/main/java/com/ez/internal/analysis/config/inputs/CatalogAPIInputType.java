package com.ez.internal.analysis.config.inputs;

/** An API of the API catalog selected as input; its id holds a CatalogAPISg. */
public class CatalogAPIInputType extends EZObjectType {
}
