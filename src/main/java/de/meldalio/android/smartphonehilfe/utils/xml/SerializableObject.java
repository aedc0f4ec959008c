/*
 * Gives subclasses one hook that runs both at construction and after deserialization, since Java
 * deserialization restores the object without running this constructor.
 */
package de.meldalio.android.smartphonehilfe.utils.xml;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Base of every object kept in a saved diagnostics state. Transient fields (handlers, listeners,
 * views) are made in initializeTransientFields, once on construction and again after the object
 * is read back from a stream.
 */
public abstract class SerializableObject implements Serializable {

	private static final long serialVersionUID = 1L;

	public SerializableObject() {
		// This runs before subclass field initializers and constructors, so the hook cannot rely
		// on subclass fields being set yet.
		initializeTransientFields();
	}

	protected abstract void initializeTransientFields();

	/**
	 * Runs once the whole object, subclass fields included, has been read back.
	 */
	protected Object readResolve() throws ObjectStreamException {
		initializeTransientFields();
		return this;
	}
}
