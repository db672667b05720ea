/*
 * Holds a manually chosen device name and keeps it in step with an optional NamePersister:
 * setPersister loads, setName saves and reset clears. get falls back to the base default when
 * isEnabled() is false or the name is null or empty.
 */
package com.galsario.streamer.service;

public class ManualNameSetting extends ValueProvider {
    public static final String MANUAL_NAME = "Manual";

    public interface NamePersister {

        /**
         * Save the name to persistent storage
         */
        void save(String name);

        /**
         * Load the name from persistent storage
         */
        String load();

        void clear();
    }

    private String name;
    private NamePersister persister;

    @Override
    protected void reset() {
        name = null;
        if (persister != null) {
            persister.clear();
        }
    }

    @Override
    public String get() {
        if (!isEnabled()) {
            return getDefault();
        }
        return name != null && !name.isEmpty() ? name : getDefault();
    }

    public ManualNameSetting setName(String name) {
        this.name = name;
        if (persister != null) {
            persister.save(this.name);
        }
        return this;
    }

    /**
     * Attaching a persister replaces any name set earlier with the loaded one, so attach it before
     * calling setName.
     */
    public ManualNameSetting setPersister(NamePersister persister) {
        this.persister = persister;
        if (persister != null) {
            this.name = persister.load();
        }
        return this;
    }

}
