// Stand-in for the in-memory datastore (stubs/, see README).
package com.ixdaro.database.datastore.api.description;

/** A field of a table; its type is the key of the parser that reads its values (int, double, ...). */
public record FieldDescription(String name, String type) {

	public String getParserPluginKey() {
		return type;
	}
}
