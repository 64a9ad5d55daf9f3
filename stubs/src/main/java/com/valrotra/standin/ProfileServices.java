/*
 * Server stand-in: this file belongs to the stand-in for the data, document and workflow server
 * that the client talks to. It is not part of the client; it runs on localhost for tests and trials.
 */
package com.valrotra.standin;

import com.valrotra.client.webservice.AdapterException;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.ConfigItemObject;
import com.valrotra.datamodel.Dialog;
import com.valrotra.datamodel.Entity;
import com.valrotra.datamodel.EntityType;
import com.valrotra.datamodel.result.BooleanResult;
import com.valrotra.datamodel.result.DialogResult;
import com.valrotra.datamodel.result.EntityListResult;
import com.valrotra.datamodel.result.EntityResult;
import com.valrotra.datamodel.result.MapResult;
import com.valrotra.datamodel.result.NullResult;
import com.valrotra.datamodel.result.Result;

import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The user and their stored configuration: ConfigurationProfileCommands.*, UserProfile.*,
 * UserSettings.getUserSettings, GetCurrentUser, EAService.changePrimaryPassword, and the
 * BaseBuildInfo.buildInfo of BASE.
 */
public class ProfileServices implements ServiceHandler
{
	/** Owner of the configuration items a user published for everyone. */
	static final String PUBLISHED = "*"; //$NON-NLS-1$

	private static final EntityType CONFIG_ITEM = EntityType.getInstance(BaseTypes.CORE, "ConfigItem"); //$NON-NLS-1$
	private static final EntityType USER_PROFILE = EntityType.getInstance(BaseTypes.CORE, "UserProfile"); //$NON-NLS-1$
	private static final EntityType BASE_USER = EntityType.getInstance(BaseTypes.BASE, "BaseUser"); //$NON-NLS-1$

	@Override
	public void register(ServiceRegistry registry)
	{
		registry.add("ConfigurationProfileCommands.getAllProfileItems", this::getAllProfileItems); //$NON-NLS-1$
		registry.add("ConfigurationProfileCommands.getProfileItems", this::getProfileItems); //$NON-NLS-1$
		registry.add("ConfigurationProfileCommands.storeConfig", this::storeConfig); //$NON-NLS-1$
		registry.add("ConfigurationProfileCommands.deleteConfig", this::deleteConfig); //$NON-NLS-1$
		registry.add("ConfigurationProfileCommands.replaceConfig", this::replaceConfig); //$NON-NLS-1$
		registry.add("ConfigurationProfileCommands.publishProfile", this::publishProfile); //$NON-NLS-1$
		registry.add("UserProfile.getProfileSettings", this::getProfileSettings); //$NON-NLS-1$
		registry.add("UserProfile.updateProfile", this::updateProfile); //$NON-NLS-1$
		registry.add("UserSettings.getUserSettings", this::getUserSettings); //$NON-NLS-1$
		registry.add("GetCurrentUser.GetCurrentUser", this::getCurrentUser); //$NON-NLS-1$
		registry.add("EAService.changePrimaryPassword", this::changePrimaryPassword); //$NON-NLS-1$
		registry.add("BaseBuildInfo.buildInfo", this::buildInfo); //$NON-NLS-1$
	}

	/**
	 * A BaseUser object for each user of the stand-in.
	 */
	@Override
	public void seed(StandinServer server)
	{
		for (Sessions.User user : server.getSessions().getUsers().values())
		{
			createUser(server.getStore(), user);
		}
	}

	private static Store.StoredObject createUser(Store store, Sessions.User user)
	{
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Name", user.getName()); //$NON-NLS-1$
		values.put("Internal", Boolean.TRUE); //$NON-NLS-1$
		values.put("AdminUser", Boolean.valueOf(Arrays.asList(user.getRoles()).contains("Administrator"))); //$NON-NLS-1$ //$NON-NLS-2$
		return store.create(BASE_USER, values);
	}

	// Configuration items -------------------------------------------------------------------------------------

	/**
	 * The user's configuration items of the type, then the published ones the user has no item of
	 * the same name for.
	 */
	private static List<Store.StoredObject> items(ServiceRequest request, String configType)
	{
		String user = request.getUser();
		List<Store.StoredObject> own = request.getStore().query(CONFIG_ITEM, o -> configType.equals(o.get("ConfigType")) && user.equals(o.get("Owner"))); //$NON-NLS-1$ //$NON-NLS-2$
		for (Store.StoredObject published : request.getStore().query(CONFIG_ITEM, o -> configType.equals(o.get("ConfigType")) && PUBLISHED.equals(o.get("Owner")))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			if (own.stream().noneMatch(o -> o.get("Name").equals(published.get("Name")))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				own.add(published);
			}
		}
		return own;
	}

	/**
	 * Parameter: list of configuration types. For each the configuration items of the user.
	 */
	private Result getAllProfileItems(ServiceRequest request)
	{
		Map<String, Entity[]> result = new LinkedHashMap<>();
		for (Object configType : request.getList(0))
		{
			result.put(String.valueOf(configType), ObjectServices.toEntities(request.getStore(), items(request, String.valueOf(configType))));
		}
		return new MapResult<>(result);
	}

	/**
	 * Parameter: configuration type. The configuration items of the user.
	 */
	private Result getProfileItems(ServiceRequest request)
	{
		return new EntityListResult(ObjectServices.toEntities(request.getStore(), items(request, request.getString(0))));
	}

	private static Store.StoredObject store(ServiceRequest request, ConfigItemObject item, String owner)
	{
		Map<String, Object> values = new LinkedHashMap<>();
		values.put("Name", item.getName()); //$NON-NLS-1$
		values.put("ConfigType", item.getConfigType()); //$NON-NLS-1$
		values.put("Data", item.getData()); //$NON-NLS-1$
		values.put("Description", item.getDescription()); //$NON-NLS-1$
		values.put("OriginalHash", item.getOriginalHash()); //$NON-NLS-1$
		values.put("Owner", owner); //$NON-NLS-1$
		Store store = request.getStore();
		synchronized (store)
		{
			List<Store.StoredObject> existing = store.query(CONFIG_ITEM, o -> owner.equals(o.get("Owner")) && item.getConfigType().equals(o.get("ConfigType")) //$NON-NLS-1$ //$NON-NLS-2$
					&& item.getName().equals(o.get("Name"))); //$NON-NLS-1$
			if (existing.isEmpty())
			{
				return store.create(CONFIG_ITEM, values);
			}
			store.update(existing.get(0), values);
			return existing.get(0);
		}
	}

	/**
	 * Parameter: a configuration item. Stores it for the user, replacing the one of the same type
	 * and name.
	 */
	private Result storeConfig(ServiceRequest request)
	{
		ConfigItemObject item = request.find(ConfigItemObject.class);
		if (item == null || item.getName() == null || item.getConfigType() == null)
		{
			throw new AdapterException("Configuration item without name or type", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return new EntityResult(request.getStore().toEntity(store(request, item, request.getUser())));
	}

	/**
	 * Parameters: configuration type, name. Removes the user's item.
	 */
	private Result deleteConfig(ServiceRequest request)
	{
		String configType = request.getString(0);
		String name = request.getString(1);
		boolean deleted = false;
		for (Store.StoredObject o : items(request, configType))
		{
			if (request.getUser().equals(o.get("Owner")) && name != null && name.equals(o.get("Name"))) //$NON-NLS-1$ //$NON-NLS-2$
			{
				request.getStore().delete(o);
				deleted = true;
			}
		}
		return new BooleanResult(deleted);
	}

	/**
	 * Parameters: configuration type, items. The user's items of the type become the given ones.
	 */
	private Result replaceConfig(ServiceRequest request)
	{
		String configType = request.getString(0);
		for (Store.StoredObject o : items(request, configType))
		{
			if (request.getUser().equals(o.get("Owner"))) //$NON-NLS-1$
			{
				request.getStore().delete(o);
			}
		}
		for (Object item : request.getList(1))
		{
			ConfigItemObject configItem = (ConfigItemObject) item;
			configItem.setConfigType(configType);
			store(request, configItem, request.getUser());
		}
		return new BooleanResult(true);
	}

	/**
	 * Parameter: dialog. The user's configuration items become everyone's (the user's own ones
	 * stay first for the user).
	 */
	private Result publishProfile(ServiceRequest request)
	{
		String user = request.getUser();
		for (Store.StoredObject o : request.getStore().query(CONFIG_ITEM, x -> user.equals(x.get("Owner")))) //$NON-NLS-1$
		{
			ConfigItemObject item = new ConfigItemObject();
			item.setName(String.valueOf(o.get("Name"))); //$NON-NLS-1$
			item.setConfigType(String.valueOf(o.get("ConfigType"))); //$NON-NLS-1$
			item.setData((String) o.get("Data")); //$NON-NLS-1$
			item.setDescription((String) o.get("Description")); //$NON-NLS-1$
			item.setOriginalHash((String) o.get("OriginalHash")); //$NON-NLS-1$
			store(request, item, PUBLISHED);
		}
		return new NullResult();
	}

	// User profile and settings -------------------------------------------------------------------------------

	private static Store.StoredObject profile(ServiceRequest request)
	{
		Store store = request.getStore();
		synchronized (store)
		{
			List<Store.StoredObject> profiles = store.query(USER_PROFILE, o -> request.getUser().equals(o.get("Name"))); //$NON-NLS-1$
			if (!profiles.isEmpty())
			{
				return profiles.get(0);
			}
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("Name", request.getUser()); //$NON-NLS-1$
			return store.create(USER_PROFILE, values);
		}
	}

	/**
	 * The user's profile settings, name to text.
	 */
	private Result getProfileSettings(ServiceRequest request)
	{
		Map<String, String> settings = new LinkedHashMap<>();
		for (Map.Entry<String, Object> value : profile(request).getValues().entrySet())
		{
			if (!"Name".equals(value.getKey())) //$NON-NLS-1$
			{
				settings.put(value.getKey(), Values.text(value.getValue()));
			}
		}
		return new MapResult<>(settings);
	}

	/**
	 * Parameter: dialog. Its values become settings of the user's profile.
	 */
	private Result updateProfile(ServiceRequest request)
	{
		Store.StoredObject profile = profile(request);
		Map<String, Object> values = new LinkedHashMap<>();
		for (Attribute attribute : request.getDialog().getAttributeList())
		{
			if (!"Name".equals(attribute.getName())) //$NON-NLS-1$
			{
				values.put(attribute.getName(), attribute.getValue() == null ? null : Values.text(attribute.getValue()));
			}
		}
		request.getStore().update(profile, values);
		return new EntityResult(request.getStore().toEntity(profile));
	}

	/**
	 * The BaseUser object of the logged in user, made from the stand-in's user on first use.
	 */
	static Store.StoredObject currentUser(ServiceRequest request)
	{
		Store store = request.getStore();
		synchronized (store)
		{
			List<Store.StoredObject> users = store.query(BASE_USER, o -> request.getUser().equals(o.get("Name"))); //$NON-NLS-1$
			if (!users.isEmpty())
			{
				return users.get(0);
			}
			return createUser(store, request.getSession().getUser());
		}
	}

	/**
	 * The settings of the user (the values of their BaseUser object) as a dialog.
	 */
	private Result getUserSettings(ServiceRequest request)
	{
		Store.StoredObject user = currentUser(request);
		Dialog dialog = new Dialog(BaseTypes.BASE);
		for (Map.Entry<String, Object> value : user.getValues().entrySet())
		{
			dialog.addAttribute(new Attribute(value.getKey(), BaseTypes.BASE, value.getValue(), false));
		}
		return new DialogResult(dialog);
	}

	private Result getCurrentUser(ServiceRequest request)
	{
		return new EntityResult(request.getStore().toEntity(currentUser(request)));
	}

	/**
	 * Parameters: role, user, old password, new password. Only the logged in user's own password,
	 * and only with the right old one.
	 */
	private Result changePrimaryPassword(ServiceRequest request)
	{
		String user = request.getString(1);
		if (!request.getUser().equals(user) || !request.getServer().getSessions().changePassword(user, request.getString(2), request.getString(3)))
		{
			throw new AdapterException("Password not changed: wrong old password", Response.Status.BAD_REQUEST); //$NON-NLS-1$
		}
		return new BooleanResult(true);
	}

	// BASE information ------------------------------------------------------------------------------------

	/**
	 * What the stand-in is made of: its systems and its service areas, one a line (the client
	 * turns the line breaks into those of its about text).
	 */
	private Result buildInfo(ServiceRequest request)
	{
		Map<String, String> info = new LinkedHashMap<>();
		info.put("base.version.version", "stand-in"); //$NON-NLS-1$ //$NON-NLS-2$
		StringBuilder modules = new StringBuilder();
		for (ServiceHandler handler : request.getServer().getHandlers())
		{
			modules.append(modules.length() == 0 ? "" : "\n").append(handler.getClass().getSimpleName()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		info.put("base.version.base.module.list", modules.toString()); //$NON-NLS-1$
		info.put("base.version.systems", String.join(", ", request.getModel().getSystems())); //$NON-NLS-1$ //$NON-NLS-2$
		return new MapResult<>(info);
	}
}
