package so.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import so.util.WeakCollection;

/**
 * Translates texts between languages through the resource bundles named to it. Listeners are
 * held weakly and told of each language change.
 */
public final class Translator {
    private static final Translator TRANSLATOR = new Translator();
    private static final ResourceBundle.Control NO_FALLBACK =
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final List<String> bundles = new ArrayList<String>();
    private final WeakCollection<MultiLinguisticListener> listeners = new WeakCollection<MultiLinguisticListener>();
    private Locale oldLocale = Locale.getDefault();
    private Locale locale = Locale.getDefault();

    private Translator() {
    }

    public static Translator getTranslator() {
        return TRANSLATOR;
    }

    /**
     * Names a resource bundle (its base name) whose texts the translator uses.
     */
    public synchronized void addBundle(String baseName) {
        bundles.add(baseName);
    }

    public void addMultiLinguisticListener(MultiLinguisticListener listener) {
        listeners.add(listener);
    }

    /**
     * Changes the language and tells every listener.
     */
    public void setLanguage(Locale newLocale) {
        synchronized (this) {
            oldLocale = locale;
            locale = newLocale;
        }
        for (int i = 0; i < listeners.size(); i++) {
            MultiLinguisticListener l = listeners.get(i);
            if (l != null) {
                l.languageChanged(newLocale);
            }
        }
    }

    /**
     * @return what the current language says for the key whose text in the previous language is
     * the given one; the very same String when no bundle has it
     */
    public synchronized String translateOld(String text) {
        for (String baseName : bundles) {
            try {
                ResourceBundle old = ResourceBundle.getBundle(baseName, oldLocale, NO_FALLBACK);
                for (String key : old.keySet()) {
                    if (text.equals(old.getString(key))) {
                        return ResourceBundle.getBundle(baseName, locale, NO_FALLBACK).getString(key);
                    }
                }
            } catch (MissingResourceException ex) {
                // this bundle has no such text or language; try the next one
            }
        }
        return text;
    }
}
