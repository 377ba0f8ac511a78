package com.ez.ezdao.api;

/** Type of the values passed to a stored procedure of the repository. */
public enum EZSourceDataType {
	Integer, String
}
