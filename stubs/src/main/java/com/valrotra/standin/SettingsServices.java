/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ClientIDAttribute;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.AttributeTypeListResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.ObjectResult;
import com.valrotra.datamodel.result.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's settings as forms show them and the field helpers: the profile settings form
 * (getDialogValues|UpdateUserProfile), the BASE user profile (getDialogValues|ChangeUserProfile,
 * ChangeUserProfile.changeUserProfile and its role list) and CheckValidValues.check.
 */
public class SettingsServices implements ServiceHandler
{
	private static final EntityType BASE_USER = EntityType.getInstance(BaseTypes.BASE, "BaseUser"); //$NON-NLS-1$

	@Override
	public void defineModel(StandinModel model)
	{
		// the profile settings the client reads (Exit, search widget, edit folder)
		StandinModel.Type profile = model.type(BaseTypes.CORE, "UserProfile", "Root"); //$NON-NLS-1$ //$NON-NLS-2$
		profile.attr("ProfileSetting.ShowCloseDialog", "boolean"); //$NON-NLS-1$ //$NON-NLS-2$
		profile.attr("ProfileSetting.Dialog.maxItems", "integer"); //$NON-NLS-1$ //$NON-NLS-2$
		profile.attr("ProfileSetting.DefaultEditFolder.linux"); //$NON-NLS-1$
		model.type(BaseTypes.BASE, "BaseUser", "Root").form("ChangeUserProfile", "FirstName", "LastName", "Email", "PreferredIrisRole"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
	}

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("EAService.getDialogValues|UpdateUserProfile", this::getProfileDialog); //$NON-NLS-1$
		registry.add("EAService.getDialogValues|ChangeUserProfile", this::getUserProfileDialog); //$NON-NLS-1$
		registry.add("EAService.getAttributeListValues|ChangeUserProfile", this::getUserProfileListValues); //$NON-NLS-1$
		registry.add("ChangeUserProfile.changeUserProfile", this::changeUserProfile); //$NON-NLS-1$
		registry.add("CheckValidValues.check", this::checkValidValues); //$NON-NLS-1$
	}

	/**
	 * The user's profile settings as the values of the form, with the types of the settings the
	 * model knows.
	 */
	private Result getProfileDialog(ServiceRequest request)
	{
		EntityType type = EntityType.getInstance(BaseTypes.CORE, "UserProfile"); //$NON-NLS-1$
		Dialog dialog = new Dialog(BaseTypes.CORE);
		for (Store.StoredObject profile : request.getStore().query(type, o -> request.getUser().equals(o.get("Name")))) //$NON-NLS-1$
		{
			for (Map.Entry<String, Object> setting : profile.getValues().entrySet())
			{
				AttributeKey key = AttributeKey.getInstance(setting.getKey(), BaseTypes.CORE);
				StandinModel.Attr attr = request.getModel().getAttribute(type, setting.getKey());
				Object value = setting.getValue();
				// settings are kept as text; a check box takes a boolean
				if (attr != null && "boolean".equals(attr.getType()) && value != null) //$NON-NLS-1$
				{
					value = Boolean.valueOf(value.toString());
				}
				dialog.addAttribute(new Attribute(key, value, false));
				if (attr != null)
				{
					dialog.addAttributeType(key, attr.toAttributeType());
				}
			}
		}
		return new DialogResult(dialog);
	}

	/**
	 * The BASE user profile form: the values of the user's BaseUser object.
	 */
	private Result getUserProfileDialog(ServiceRequest request)
	{
		Dialog dialog = FormServices.buildForm(request, BASE_USER, "ChangeUserProfile", ProfileServices.currentUser(request), request.getDialog()); //$NON-NLS-1$
		AttributeType role = dialog.getAttributeTypes().get(AttributeKey.getInstance("PreferredIrisRole", BaseTypes.BASE)); //$NON-NLS-1$
		if (role != null)
		{
			// the roles are asked for when the list opens (getAttributeListValues|ChangeUserProfile)
			role.setSelectionList(true);
		}
		return new DialogResult(dialog);
	}

	/**
	 * Parameters: command, attribute key, ID or null, dialog. The preferred role offers the roles the
	 * user has; other attributes the values the users hold.
	 */
	private Result getUserProfileListValues(ServiceRequest request)
	{
		AttributeKey key = request.get(1, AttributeKey.class);
		if (!"PreferredIrisRole".equals(key.getName())) //$NON-NLS-1$
		{
			return new AttributeTypeListResult(new AttributeType[] {FormServices.listType(request, BASE_USER, key.getName())});
		}
		AttributeType type = new AttributeType(key.getName());
		type.setSelectionList(true);
		type.setValidValues(request.getSession().getUser().getRoles());
		return new AttributeTypeListResult(new AttributeType[] {type});
	}

	/**
	 * Parameter: dialog. Its changed values go into the user's BaseUser object, which is answered
	 * with all its values.
	 */
	private Result changeUserProfile(ServiceRequest request)
	{
		Store.StoredObject user = ProfileServices.currentUser(request);
		request.getStore().update(user, ObjectServices.values(request, BASE_USER, request.getDialog(), false));
		return new EntityResult(request.getStore().toEntity(user));
	}

	/**
	 * Parameter: list of IDs. Those of them whose objects still exist.
	 */
	private Result checkValidValues(ServiceRequest request)
	{
		List<ClientIDAttribute> valid = new ArrayList<>();
		for (Object id : request.getList(0))
		{
			if (id instanceof ClientIDAttribute && request.getStore().find((ClientIDAttribute) id) != null)
			{
				valid.add((ClientIDAttribute) id);
			}
		}
		return new ObjectResult(valid);
	}
}
