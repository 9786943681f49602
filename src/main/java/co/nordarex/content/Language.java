package co.nordarex.content;

import java.io.Serializable;

/**
 * A translation language. Natural order is by name; equality is by id.
 */
public class Language implements Serializable, Comparable<Language> {
    private int id;
    private String name;
    private String countryCode;
    private String localeId;
    private boolean disabled;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int compareTo(Language other) {
        return name.compareTo(other.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Language)) {
            return false;
        }
        return id == ((Language) o).getId();
    }

    @Override
    public int hashCode() {
        return id;
    }
}
