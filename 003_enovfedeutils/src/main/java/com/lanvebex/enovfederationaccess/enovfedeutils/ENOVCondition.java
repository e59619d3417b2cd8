package com.lanvebex.enovfederationaccess.enovfedeutils;

/**
 * One filter of a read, update or delete: a logical attribute name such as Workspace_Name, the
 * operator ("=" or "like") and the value it is compared with.
 */
public class ENOVCondition {

	private String name;

	private String condition;

	private String value;

	public ENOVCondition(String name, String condition, String value) {
		this.name = name;
		this.condition = condition;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getCondition() {
		return this.condition;
	}

	public String getValue() {
		return this.value;
	}
}
