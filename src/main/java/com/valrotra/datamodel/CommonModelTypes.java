package com.valrotra.datamodel;

/**
 * Shared system names plus entity type and attribute key constants, all created through the pooled
 * getInstance factories.
 */
public class CommonModelTypes {

	private CommonModelTypes() {
	}

	public static final String COMMON_SYSTEM = "common";
	/**
	 * Differs from COMMON_SYSTEM in both name and case, so CORE_ROOT_TYPE and COMMON_ROOT_TYPE are
	 * two separate entity types.
	 */
	public static final String CORE_SYSTEM = "CORE";

	///////////////////////////////////////
	// Entity Types

	public final static EntityType CORE_ROOT_TYPE = EntityType.getInstance(CORE_SYSTEM, "Root");
	public final static EntityType COMMON_ROOT_TYPE = EntityType.getInstance(COMMON_SYSTEM, "Root");

	// Flag to indicate that this dialog should clone settings from an existing dialog.
	public final static AttributeKey DIALOG_CLONE_TARGET = AttributeKey.getInstance("Dialog.cloneTarget", COMMON_SYSTEM);

	// Whether to append to existing dialog result.
	public final static AttributeKey DIALOG_APPEND_RESULT = AttributeKey.getInstance("Dialog.appendResult", COMMON_SYSTEM);

	// Maximum number of items to return in a dialog.
	public final static AttributeKey DIALOG_MAXITEMS = AttributeKey.getInstance("Dialog.maxItems", COMMON_SYSTEM);

	// Whether this account is the owner of the entity it is bound to.
	public final static AttributeKey IS_CURRENT_OWNER = AttributeKey.getInstance("IsCurrentOwner", COMMON_SYSTEM);

	// Human friendly name for an object.
	public final static AttributeKey DISPLAYED_NAME = AttributeKey.getInstance("DisplayedName", COMMON_SYSTEM);

	// Human friendly description for an object.
	public final static AttributeKey DESCRIPTION = AttributeKey.getInstance("Description", COMMON_SYSTEM);

	// Icon for an object.
	public final static AttributeKey ICON = AttributeKey.getInstance("Icon", COMMON_SYSTEM);

	// Creator refers to the person who created the rule not necessarily the owner
	public final static AttributeKey CREATOR = AttributeKey.getInstance("Creator", COMMON_SYSTEM);

	// Owner refers to the person who owns the rule
	public final static AttributeKey OWNER = AttributeKey.getInstance("Owner", COMMON_SYSTEM);

	// Date when object was created;
	public final static AttributeKey CREATION_DATE = AttributeKey.getInstance("CreationDate", COMMON_SYSTEM);

	// Date when object was modified;
	public final static AttributeKey LAST_MODIFIED = AttributeKey.getInstance("LastModified", COMMON_SYSTEM);
}
