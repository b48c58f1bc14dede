/*
 * A detail that pairs a PARAM name with a VALUE string. Both are read from JSON under those names
 * and can be replaced through setters. copy() makes a new instance carrying the base fields and
 * both strings.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ParamValue extends BaseDetails {

	@SerializedName("PARAM")
	@Expose
	private String param;
	@SerializedName("VALUE")
	@Expose
	private String value;

	public ParamValue(ParamValue other) {
		super(other);
		param = other.param;
		value = other.value;
	}

	@Override
	public BaseDetails copy() {
		return new ParamValue(this);
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
