/*
 * Looks up a class first in a static table shared by all instances. Next it tries a .class file
 * under the working directory at the path given by the package. Otherwise it delegates to the
 * parent loader, which is the loader of this class.
 */
package com.dallanex.v2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Loads classes that were compiled into the working directory. Each class is defined once; later
 * calls, through any instance, hand back the same Class.
 */
public class CachedClassLoader extends ClassLoader {
	private static final Hashtable<String, Class<?>> classes = new Hashtable<String, Class<?>>();

	public CachedClassLoader() {
		super(CachedClassLoader.class.getClassLoader());
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Locking the shared table makes the check, the define and the store one step, so two
		// threads cannot define the same class twice.
		synchronized (classes) {
			Class<?> cls = classes.get(name);
			if (cls != null)
				return cls;
			// For example, com.x.Foo is read from com/x/Foo.class relative to the working
			// directory.
			File file = new File(name.replace('.', File.separatorChar) + ".class");
			if (!file.isFile())
				return super.loadClass(name);
			try {
				byte[] bs = Files.readAllBytes(file.toPath());
				cls = defineClass(name, bs, 0, bs.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
			// Only classes defined from files are cached; parent-loaded classes are looked up
			// again on each call.
			classes.put(name, cls);
			return cls;
		}
	}
}
