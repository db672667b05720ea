/*
 * Subclasses supply the value behind each placeholder through the abstract getters. get scans the
 * template for %NAME% or %NAME:arg% tokens, calls the matching getter and substitutes its result.
 * The template lives in memory and, when a Persister is attached, is loaded on setPersister, saved
 * on each setTemplate and cleared on reset. Order matters: calling setPersister after setTemplate
 * replaces the template with whatever the persister loads.
 */
package com.galsario.streamer.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a stored template such as "%BRAND% %MODEL%" with device values; falls back to the default when
 * disabled or when the result is null or empty.
 */
public abstract class PlaceholderTemplate extends ValueProvider {
    public static final String TEMPLATE_NAME = "Template";
    /**
     * Group 1 is the name and group 2 the optional argument after a colon, made of letters, digits
     * and dots. For example, %PROP:ro.build.id% gives "PROP" and "ro.build.id", while %BRAND%
     * gives "BRAND" and an empty group 2.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([a-zA-Z0-9]+):?([a-zA-Z0-9.]*)%");
    private Persister persister;
    private String template;

    @Override
    protected void reset() {
        template = null;
        if (persister != null) {
            persister.clear();
        }
    }

    @Override
    public String get() {
        if (!isEnabled())
            return getDefault();

        String out = template;
        if (out != null) {
            // The matcher walks the original template, so edits to out never shift or re-scan
            // matches. replace swaps every occurrence, so a token that appears twice is filled on
            // its first match, and the second match finds nothing left to replace.
            final Matcher matcher = PLACEHOLDER_PATTERN.matcher(out);
            while (matcher.find()) {
                final String target;
                switch (matcher.group(1)) {
                    case "PROP":
                        if (matcher.groupCount() == 2) {
                            target = systemProperty(matcher.group(2));
                        } else {
                            target = "";
                        }
                        break;

                    case "SERIAL":
                        target = serial();
                        break;

                    case "BRAND":
                        target = brand();
                        break;

                    case "MODEL":
                        target = model();
                        break;

                    case "MANUFACTURER":
                        target = manufacturer();
                        break;

                    case "PRODUCT":
                        target = product();
                        break;

                    case "DEVICE":
                        target = device();
                        break;

                    case "IMEI":
                        target = imei();
                        break;

                    // The switch is case-sensitive, so unknown names, including lowercase
                    // spellings such as %brand%, are removed rather than left in the text.
                    default:
                        target = "";
                        break;
                }
                out = out.replace(matcher.group(), target != null ? target : "");
            }
        }
        // A template that collapses to nothing, such as "%IMEI%" when imei() returns null, yields
        // the default instead of an empty string.
        return out == null || out.isEmpty() ? getDefault() : out;
    }

    public interface Persister {
        String load();
        void save(String out);
        void clear();
    }

    public abstract String brand();

    public abstract String model();

    public abstract String manufacturer();

    public abstract String product();

    public abstract String serial();

    public abstract String systemProperty(String name);

    public abstract String device();

    public abstract String imei();

    public PlaceholderTemplate setPersister(Persister persister) {
        this.persister = persister;
        if (persister != null) {
            this.template = persister.load();
        }
        return this;
    }

    public PlaceholderTemplate setTemplate(String template) {
        this.template = template;
        if (this.persister != null) {
            this.persister.save(template);
        }
        return this;
    }
}
