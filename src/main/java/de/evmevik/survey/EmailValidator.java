package de.evmevik.survey;

import android.util.Patterns;

/**
 * True only when the whole text is one e-mail address.
 */
public class EmailValidator {
	private final String value;

	public EmailValidator(String value) {
		this.value = value;
	}

	public boolean isValid() {
		return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
	}
}
