/*
 * Defines the factory for objects decoded from typed AMF data.
 */
package com.quanoria.uv.amf;

import java.util.Map;

/**
 * Builds the object for a typed AMF object read from the wire.
 */
public interface IObjectCreator {

    Object create(String className, Map<String, Object> properties);
}
