/*
 * Builds JSON text into an in-memory string through the inherited writer.
 */
package com.dallanex.util.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {
	public JSONStringer() {
		super(new StringWriter());
	}

	public String toString() {
		// Returns null until the writer's mode is 'd'; only then is the buffered text returned.
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
