// Stand-in for the platform's field parser (stubs/, see README).
package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.registry.IPluginValue;

/** Parses the text of a field into a value of the field's type; registered under its type name. */
public interface IParser<T> extends IPluginValue {

	T parse(CharSequence text);
}
