package so.i18n;

import java.util.EventListener;
import java.util.Locale;

/**
 * Told by the Translator when the language changes.
 */
public interface MultiLinguisticListener extends EventListener {
    void languageChanged(Locale newLocale);
}
