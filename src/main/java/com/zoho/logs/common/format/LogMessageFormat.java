package com.zoho.logs.common.format;

import com.zoho.logs.common.json.JacksonLibrary;
import com.zoho.logs.shaded.org.apache.commons.text.ExtendedMessageFormat;
import com.zoho.logs.shaded.org.apache.commons.text.FormatFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A log message pattern with {n} arguments, in MessageFormat syntax ("{0}", "{1,number}", ...).
 * The pattern is read by commons-text's ExtendedMessageFormat, so a bad pattern fails with its
 * IllegalArgumentException ("Unterminated format element at position n", "Unterminated quoted
 * string at position n"), and an argument of the wrong type with the java.text one ("Cannot
 * format given Object as a Number"); callers match on these texts.
 */
public class LogMessageFormat extends ExtendedMessageFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * Mode for text that is indexed: numbers and dates are written the same way on every host
	 * (Locale.ROOT). Any other mode uses the default locale.
	 */
	private static final short INDEXING = 1;

	/**
	 * "{0,json}": the argument written as JSON text (MessageFormat itself writes a null argument as
	 * null).
	 */
	private static final Format JSON_FORMAT = new Format() {
		private static final long serialVersionUID = 1L;

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			try {
				return toAppendTo.append(new String(JacksonLibrary.INSTANCE.serializeAsByteArray(obj), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}
	};

	/**
	 * The custom format "json"; with this registry ExtendedMessageFormat parses the pattern itself
	 * (with none it hands the pattern to MessageFormat, whose errors read differently).
	 */
	private static final Map<String, FormatFactory> CUSTOM_FORMATS = Collections.singletonMap("json", (name, arguments, locale) -> JSON_FORMAT);

	public LogMessageFormat(String pattern) {
		super(pattern, Locale.getDefault(Locale.Category.FORMAT), CUSTOM_FORMATS);
	}

	public LogMessageFormat(String pattern, short mode) {
		super(pattern, mode == INDEXING ? Locale.ROOT : Locale.getDefault(Locale.Category.FORMAT), CUSTOM_FORMATS);
	}

	/**
	 * The argument indexes the pattern uses, each once, in the order they first appear: "{1} of
	 * {0}, {1}" gives [1, 0].
	 */
	public int[] getArgumentIndexes() {
		// Formatting with all arguments null writes "null" for each element and marks it with
		// its argument index.
		AttributedCharacterIterator it = formatToCharacterIterator(new Object[getFormatsByArgumentIndex().length]);
		Set<Integer> indexes = new LinkedHashSet<>();
		for (char c = it.first(); c != CharacterIterator.DONE; c = it.setIndex(it.getRunLimit(MessageFormat.Field.ARGUMENT))) {
			Integer index = (Integer) it.getAttribute(MessageFormat.Field.ARGUMENT);
			if (index != null) {
				indexes.add(index);
			}
		}
		return indexes.stream().mapToInt(Integer::intValue).toArray();
	}
}
