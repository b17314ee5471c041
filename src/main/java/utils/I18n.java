package utils;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

/*
 * Application language, backed by a single ResourceBundle that is
 * replaced when the language changes
 */
public final class I18n {

	private static final String BUNDLE = "i18n.messages";

	/**
	 * Order matters: the first entry sharing the OS language wins, so a Portuguese OS of any
	 * region gets pt-BR.
	 */
	public static final List<Locale> SUPPORTED = List.of(
		Locale.forLanguageTag("pt-BR"),
		Locale.forLanguageTag("es"),
		Locale.ENGLISH);

	/**
	 * Captured at class load, before setLocale replaces the default, so resolve still sees the OS
	 * language.
	 */
	private static final Locale SYSTEM = Locale.getDefault();

	private static Locale locale = Locale.ENGLISH;
	private static ResourceBundle bundle = load(locale);

	private I18n() {

	}

	public static Locale locale() {

		return locale;

	}

	public static void init(String languageTag) {

		setLocale(resolve(languageTag));

	}

	public static void setLocale(Locale newLocale) {

		locale = newLocale;
		bundle = load(newLocale);

		/*
		 * Swing default components (JFileChooser, message dialogs buttons)
		 * resolve their own strings from the default locale
		 */
		Locale.setDefault(newLocale);
		JComponent.setDefaultLocale(newLocale);

	}

	/* Missing keys are returned as they are */
	public static String t(String key, Object... args) {

		String text;
		try {
			text = bundle.getString(key);
		}catch(MissingResourceException e) {
			return key;
		}

		// Without arguments the text is returned raw. With arguments MessageFormat applies, so
		// single quotes must be doubled in those texts.
		return args.length == 0 ? text : new MessageFormat(text, locale).format(args);

	}

	/* Language label shown in its own language */
	public static String displayName(Locale value) {

		String name = value.getDisplayName(value);
		// Capitalized in its own locale, e.g. "español" becomes "Español".
		return name.isEmpty() ? value.toLanguageTag() :
				name.substring(0, 1).toUpperCase(value) + name.substring(1);

	}

	/* Resolution order: saved value, OS language, English */
	static Locale resolve(String languageTag) {

		if (languageTag != null && !languageTag.isBlank()) {
			Locale saved = Locale.forLanguageTag(languageTag);
			// Only an exact supported tag is kept. "pt" alone is not in the list and falls through
			// to the OS language.
			if (SUPPORTED.contains(saved)) {
				return saved;
			}
		}

		String system = SYSTEM.getLanguage();
		for (Locale candidate : SUPPORTED) {
			if (candidate.getLanguage().equals(system)) {
				return candidate;
			}
		}

		return Locale.ENGLISH;

	}

	private static ResourceBundle load(Locale value) {

		/*
		 * No fallback to the default locale when a bundle for the
		 * requested locale is missing
		 */
		return ResourceBundle.getBundle(BUNDLE, value,
			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

	}

}
