/*
 * After each test, clears the static singleton fields of five model classes by reflection. Any
 * live instance is closed first, so the next test builds new models on its own database.
 */
package com.raldebex.ebookviewer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.After;

/**
 * The models are process-wide singletons; each test gets a fresh app and database, so the
 * singletons of the last test are closed and dropped.
 */
public abstract class AppTestBase {
	@After
	public void dropModels() throws Exception {
		for (String name : new String[] { "HistoryBookModel", "BookGroupModel", "BookmarkModel",
				"LinkModel", "PageModel" }) {
			Class<?> model = Class.forName("com.raldebex.ebookviewer.model." + name);
			for (Field field : model.getDeclaredFields()) {
				// A field counts as a singleton when it is static and of the model's own type.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == model) {
					field.setAccessible(true);
					Object instance = field.get(null);
					if (instance != null) {
						model.getMethod("close").invoke(instance);
					}
					field.set(null, null);
				}
			}
		}
	}
}
