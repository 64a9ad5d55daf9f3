/*
 * Holds one shared registry of java.beans persistence delegates that an Encoder uses to rebuild
 * datamodel objects. getDelegates returns this same map, not a copy.
 */
package com.valrotra.datamodel;

import com.valrotra.tools.StringUtils;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultPersistenceDelegates {
	private DefaultPersistenceDelegates() {}

	final static Map<Class,PersistenceDelegate> map = new ConcurrentHashMap<>();
	static {
		// The listed names follow AttributeKey's four-argument constructor order: name, system,
		// identifier, form.
		map.put(AttributeKey.class, new DefaultPersistenceDelegate(new String[] { "name", "system", "identifier", "form" }));
		map.put(AttributeType.class, new DefaultPersistenceDelegate(new String[] { "name" }));
		map.put(EntityType.class, new DefaultPersistenceDelegate(new String[] { "system", "type" }));
		map.put(Dialog.class, new DialogPersistenceDelegate());
		map.put(ImageAttribute.class, new ImageAttributePersistenceDelegate());
	}

	public static Map<Class,PersistenceDelegate> getDelegates() {
		return map;
	}

	static class DialogPersistenceDelegate extends DefaultPersistenceDelegate {
		@Override
		protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
			Dialog d = (Dialog) oldInstance;
			// Overriding initialize without calling super replaces the default property copying,
			// so only the dialog attributes are written.
			out.writeStatement(new Statement(oldInstance, "setDialogAttributes", new Object[] { d.getDialogAttributes() }));
		}
	}

	static class ImageAttributePersistenceDelegate extends DefaultPersistenceDelegate {
		@Override
		protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
			ImageAttribute d = (ImageAttribute) oldInstance;
			// Each setter is written only for a non-null value, so missing parts produce no
			// statement.
			if(d.getIconResource() != null) {
				out.writeStatement(new Statement(oldInstance, "setIconResource", new Object[] { d.getIconResource() }));
			}

			if(d.getImageData() != null) {
				// Raw image bytes are written as a Base64 string.
				out.writeStatement(new Statement(oldInstance, "setBase64ImageData", new Object[] { StringUtils.encodeBase64(d.getImageData()) }));
			}
		}
	}

	
}
