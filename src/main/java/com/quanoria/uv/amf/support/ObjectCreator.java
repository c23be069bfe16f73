/*
 * Turns a typed AMF object into a Java instance when possible. Any failure, such as an unknown
 * class, no public no-argument constructor, a throwing constructor, or a value that cannot be set,
 * falls back to a ClassObject holding the name and properties.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Creates an instance of the named class when it is on the class path, with a public no-argument
 * constructor, and sets its public fields from the properties; any other name gives a
 * {@link ClassObject}.
 */
public class ObjectCreator implements IObjectCreator {

    public Object create(final String className, final Map<String, Object> properties) {
        try {
            // Any exception from lookup or construction ends in the catch below.
            final Object object = Class.forName(className).getConstructor().newInstance();
            for (final Field field : object.getClass().getFields()) {
                // Static fields are skipped. Properties with no matching public field are ignored,
                // and fields with no property keep their default value.
                if (!Modifier.isStatic(field.getModifiers()) && properties.containsKey(field.getName())) {
                    // A value of the wrong type, or a final field, makes set throw. That abandons
                    // the partly filled object for a ClassObject.
                    field.set(object, properties.get(field.getName()));
                }
            }
            return object;
        } catch (final Exception e) {
            return new ClassObject(className, properties);
        }
    }
}
