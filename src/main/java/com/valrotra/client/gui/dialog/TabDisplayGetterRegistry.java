/*
 * Maps getter names to DisplayGetter strategies that derive a tab's label and icons from a
 * DialogForm, and turns a semicolon-separated mode string into an ordered getter array. Callers
 * first resolve a mode with getTabDisplayGetters, then pass the array to getName, getIcon or
 * getSmallIcon, which ask each getter in order and return the first non-null result. The static
 * map is built lazily on first lookup and holds a "dialog" getter that reads the form model and a
 * "command" getter that reads the form's command configuration. Both getters load icons with a
 * reference font chosen by getReferenceFont.
 */
package com.valrotra.client.gui.dialog;

import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.gui.views.IForm;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.translator.Translations;

import java.awt.Font;
import java.util.HashMap;

import javax.swing.Icon;

public class TabDisplayGetterRegistry {
	
	/**
	 * Getter name to strategy; stays null until getTabDisplayGetterMap fills it on first use, so
	 * read it only through that method.
	 */
	private static HashMap<String, DisplayGetter> tabDisplayGetterMap = null;

	public static final String ADJUST_DISPLAY = "adjustDisplay"; //$NON-NLS-1$

	public static final String DIALOG = "dialog"; //$NON-NLS-1$
	
	/**
	 * returns the header font of the form view, if the command provides one,
	 * otherwise returns the component's font
	 */
	private static Font getReferenceFont( DialogForm form){
		// Each step of the chain command, form description, open IForm view can break off, and at
		// each such step the component's own font is used instead.
		Command command = form.getFormCommand();
		if ( command == null){
			return form.getFormComponent().getFont();
		}
		ViewDescription formDescription = command.getConfiguration().getFormDescription();
		if ( formDescription == null){
			return form.getFormComponent().getFont();
		}
		IForm component = command.getCommandContext().getView( formDescription, IForm.class, false);
		if ( component == null){
			return form.getFormComponent().getFont();
		} else {
			return component.getContext().getHeaderFont();
		}
	}
	
	
	private static HashMap<String, DisplayGetter> getTabDisplayGetterMap() {
		// Both built-in getters are registered on the first call only; later calls return the same
		// map.
		if (tabDisplayGetterMap == null) {
			tabDisplayGetterMap = new HashMap<String, DisplayGetter>();
			
			tabDisplayGetterMap.put(DIALOG, new DisplayGetter() {
				
				public String getName(DialogForm form, Translations translations) {
					FormComponent formComponent = form.getFormModel();
					if (formComponent == null)
						return null;

					String dialogName = formComponent.getDialogName();
					if (dialogName == null)
						return null;

					// A name that is blank after trimming, such as "  ", counts as absent so the
					// next getter in the array can supply one.
					dialogName = dialogName.trim();
					if (dialogName.equals("")) //$NON-NLS-1$
						return null;

					// The dialog name is used as a translation key; HTML is not removed here but
					// by getName afterwards.
					return translations.translate(dialogName);
				}

				public Icon getIcon(DialogForm form, ResourceLoader resourceLoader, boolean darkTheme) {
					FormComponent formComponent = form.getFormModel();
					if (formComponent == null)
						return null;

					return resourceLoader.loadImageIcon( formComponent.getDialogIconPath(), getReferenceFont(form), darkTheme);
				}

				public Icon getSmallIcon(DialogForm form, ResourceLoader resourceLoader, boolean darkTheme) {
					FormComponent formComponent = form.getFormModel();
					if (formComponent == null)
						return null;

					return resourceLoader.loadImageIcon( formComponent.getDialogSmallIconPath(), getReferenceFont(form), darkTheme);
				}
			});

			// Reads the command's configured display text rather than the form model; unlike the
			// dialog getter, this text is not translated.
			tabDisplayGetterMap.put("command", new DisplayGetter() { //$NON-NLS-1$
				
				public String getName(DialogForm form, Translations translations) {
					Command command = form.getFormCommand();
					if (command == null)
						return null;

					String dialogName = command.getConfiguration().getDisplay();
					if (dialogName == null)
						return null;

					// HTML is stripped before the blank check, so a display made only of markup
					// yields null.
					dialogName = StringUtils.removeHTML(dialogName).trim();
					if (dialogName.equals("")) //$NON-NLS-1$
						return null;

					return dialogName;
				}

				public Icon getIcon(DialogForm form, ResourceLoader resourceLoader, boolean darkTheme) {
					Command command = form.getFormCommand();
					if (command == null)
						return null;
					return command.getConfiguration().getIcon( getReferenceFont(form), darkTheme);
				}

				public Icon getSmallIcon(DialogForm form, ResourceLoader resourceLoader, boolean darkTheme) {
					Command command = form.getFormCommand();
					if (command == null)
						return null;

					// Small and normal icon come from the same configuration call, so both sizes
					// are the same icon.
					return command.getConfiguration().getIcon( getReferenceFont(form), darkTheme);
				}
			});

		}

		return tabDisplayGetterMap;

	}

	public static boolean hasTabDisplayGetter(String getterName) {
		return getTabDisplayGetterMap().containsKey(getterName);
	}

	/**
	 * @param getterName. must be a registered getterName
	 * @return null. if the getter was not registered
	 */
	public static DisplayGetter getTabDisplayGetter(String getterName) {
		return getTabDisplayGetterMap().get(getterName);
	}

	/**
	 * returns the display getters registered for the mode
	 * @param mode: semicolon separated list of getterNames. must all be registered
	 * @return, null, if mode is 'off' 
	 * @throws IllegalArgumentException, if a getterName is not registered
	 */
	public static DisplayGetter[] getTabDisplayGetters(String mode) {
		// mode must not be null, since equals is called on it; "off" yields null, which getName,
		// getIcon and getSmallIcon treat as off.
		if (mode.equals("off")) { //$NON-NLS-1$
			return null;
		}

		// Order is kept: "command;dialog" gives [command getter, dialog getter], so the command's
		// display wins and the dialog name is used only when that is null.
		String adjusters[] = StringUtils.parseString(mode, ";"); //$NON-NLS-1$

		DisplayGetter[]getter = new DisplayGetter[adjusters.length];
		for (int i = 0; i < adjusters.length; i++) {
			String name = adjusters[i];
			// Each name is checked before lookup, so an unknown entry such as "title" fails with
			// "Unknown getter for adjustDisplay: title" instead of leaving a null slot.
			if (!hasTabDisplayGetter(name))
				throw new IllegalArgumentException(//
						"Unknown getter for " //$NON-NLS-1$
								+ ADJUST_DISPLAY + ": " + name); //$NON-NLS-1$
			getter[i] = getTabDisplayGetter(name);
		}
		return getter;

	}
	
	public static String getName(DialogForm form, DisplayGetter[]  getter) {
		if (getter == null){
			return null; // off
		}
		if ( form == null){
			return null;  // can't do anything without an DialogForm
		}
		
		for ( DisplayGetter l: getter) {
			// Each getter gets the form's own translations; the first non-null label is stripped
			// of HTML, which also covers translated dialog names.
			String label = l.getName(form, form.getTranslations());
			if (label != null)
				return StringUtils.removeHTML(label);
		}
		
		return null;
	}


	public static Icon getIcon(DialogForm form, DisplayGetter[]  getter, boolean darkTheme) {
		if (getter == null){
			return null; // off
		}
		if ( form == null){
			return null; // can't do anything without a DialogForm
		}
		
		for ( DisplayGetter l: getter) {
			// Icons are loaded through the shared ResourceLoader instance; as in getName, the
			// first getter returning an icon wins.
			Icon icon = l.getIcon(form, ResourceLoader.getInstance(), darkTheme);
			if (icon != null)
				return icon;
		}
		return null;

	}

	public static Icon getSmallIcon(DialogForm form, DisplayGetter[]  getter, boolean darkTheme) {
		if (getter == null){
			return null; // off
		}
		if ( form == null){
			return null; // can't do anything without a DialogForm
		}
		
		for ( DisplayGetter l: getter) {
			// Same first-match order as getIcon, but asking each getter for its small icon.
			Icon icon = l.getSmallIcon(form, ResourceLoader.getInstance(), darkTheme);
			if (icon != null)
				return icon;
		}
		return null;

	}

}
