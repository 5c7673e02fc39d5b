// Stand-in for the JSAPI 2 JSE base type of the same name: only what JDixi calls.
package org.jvoicexml.jsapi2;

/**
 * Told of requested changes to an engine's properties; JDixi offers none.
 */
public interface EnginePropertyChangeRequestListener {
}
