// Stand-in for the platform's field parsers (stubs/, see README).
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.avinternal.contributions.IPluginValueContribution;
import com.ixdaro.tech.core.avinternal.contributions.IRegistryContributor;
import com.ixdaro.tech.core.internal.contributions.impl.PluginValueContribution;

import java.time.LocalDate;
import java.util.Set;

/** The field parsers, by the type names that a table's fields give: string, int, long, ... */
public class FormatContributions implements IRegistryContributor {

	@Override
	public Set<IPluginValueContribution> getPluginValueContributions() {
		return Set.of(
				new PluginValueContribution(IParser.class, StringParser.class),
				new PluginValueContribution(IParser.class, IntegerParser.class),
				new PluginValueContribution(IParser.class, LongParser.class),
				new PluginValueContribution(IParser.class, BooleanParser.class),
				new PluginValueContribution(IParser.class, DateParser.class),
				new PluginValueContribution(IParser.class, DoubleParser.class),
				new PluginValueContribution(IParser.class, FloatParser.class),
				new PluginValueContribution(IParser.class, ShortParser.class));
	}

	public static class StringParser extends AParser<String> {
		public StringParser() {
			super("string");
		}

		@Override
		protected String doParse(CharSequence text) {
			return text.toString();
		}
	}

	public static class IntegerParser extends AParser<Integer> {
		public IntegerParser() {
			super("int");
		}

		@Override
		protected Integer doParse(CharSequence text) {
			return Integer.valueOf(text.toString().trim());
		}
	}

	public static class LongParser extends AParser<Long> {
		public LongParser() {
			super("long");
		}

		@Override
		protected Long doParse(CharSequence text) {
			return Long.valueOf(text.toString().trim());
		}
	}

	public static class BooleanParser extends AParser<Boolean> {
		public BooleanParser() {
			super("boolean");
		}

		@Override
		protected Boolean doParse(CharSequence text) {
			final String value = text.toString().trim();
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException("Not a boolean: " + value);
			}
			return Boolean.valueOf(value);
		}
	}

	/** ISO dates, yyyy-MM-dd. */
	public static class DateParser extends AParser<LocalDate> {
		public DateParser() {
			super("date");
		}

		@Override
		protected LocalDate doParse(CharSequence text) {
			return LocalDate.parse(text.toString().trim());
		}
	}
}
