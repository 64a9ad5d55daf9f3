/*
 * Lists the remote service operations, and gives each one a qualified service name such as
 * "EAService.query". The String constants repeat the constant names so they can be used where a
 * compile-time constant is required.
 */
package com.valrotra.datamodel.restful.v2;

public enum ServiceNamesV2 {
	create("EAService.create"),
	createRelation("EAService.createRelation"),
	getDialogValues("EAService.getDialogValues"),
	getAttributeListValues("EAService.getAttributeListValues"),
	getRelations("EAService.getRelations"),
	query("EAService.query"),
	update("EAService.update"),
	info("EAService.info"),
	delete("EAService.delete");

	public static final String CREATE = "create";
	public static final String CREATE_RELATION = "createRelation";
	public static final String GET_DIALOG_VALUES = "getDialogValues";
	public static final String GET_ATTRIBUTE_LIST_VALUES = "getAttributeListValues";
	public static final String GET_RELATIONS = "getRelations";
	public static final String QUERY = "query";
	public static final String UPDATE = "update";
	public static final String INFO = "info";
	public static final String DELETE = "delete";

	/**
	 * This field is package-private, so only code in this package reads the qualified name.
	 */
	final String eCenterServiceName;
	ServiceNamesV2(String serviceName) {
		eCenterServiceName = serviceName;
	}
}
