/*
 * Deserializes objects like a plain ObjectInputStream, but when the standard class lookup fails
 * for any reason (any Throwable, not only ClassNotFoundException), the class is loaded by name
 * through the shared ResourceLoader instance instead.
 */
package com.valrotra.client.webservice;

import com.valrotra.tools.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * serialization input stream that actually resolves classes from resource loader if not available locally.
 */
public class ResourceResolverStream extends ObjectInputStream {
	public ResourceResolverStream() throws SecurityException, IOException {
		super();
	}

	public ResourceResolverStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class resolveClass(ObjectStreamClass desc)
			throws ClassNotFoundException {

		try {
			return super.resolveClass(desc);
		} catch (Throwable e) {
			String name = desc.getName();
			return ResourceLoader.getInstance().classForName(name);
		}
	}
}
