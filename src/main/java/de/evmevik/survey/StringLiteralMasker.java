/*
 * Replaces quoted string literals with numbered placeholders so that the remaining text can be
 * rewritten safely, then puts the literals back with unmask.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StringLiteralMasker {
	// start mit hashcode, damit nicht bei mehreren Instanz mehrfach
	private final String placeholderPrefix = "$§@" + hashCode() + "@§$";

	final ArrayList<String> literals;
	private final SafeStringBuilder masked;


	StringLiteralMasker(CharSequence str, boolean considerSingleQuote) {
		literals = new ArrayList<>();

		Pattern p = considerSingleQuote
				? Pattern.compile("\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'")
				: Pattern.compile("\"([^\"\\\\]|\\\\.)*\"");

		masked = new SafeStringBuilder(str);
		Matcher m = p.matcher(str);
		int mi = literals.size();
		while (m.find()) {
			String l = m.group();
			if (!literals.contains(l)) {
				literals.add(mi, l);
				// Each distinct literal is stored once; the second literal found becomes prefix +
				// ".1. ", and the dots keep index 1 apart from 10.
				masked.replaceBounded(l, placeholderPrefix + "." + mi++ + ". ");
			}
		}
	}

	StringLiteralMasker(CharSequence str) {
		this(str, false);
	}

	CharSequence getMasked() {
		return masked;
	}

	CharSequence unmask(CharSequence str) {
		return unmask(str, true);
	}

	CharSequence unmask(CharSequence str, boolean isClear) {
		SafeStringBuilder out = new SafeStringBuilder(str);
		for (int i = 0; i < literals.size(); i++) {
			// The placeholder is matched without its trailing space, so that space remains after
			// the restored literal. By default the list is cleared afterwards, so a second unmask
			// restores nothing.
			out.replaceBounded(placeholderPrefix + "." + i + ".", literals.get(i));
		}
		if (isClear)
			literals.clear();
		return out;
	}
}
