package co.nordarex.content;

import java.io.Serializable;

/**
 * A translation of a phrase into one language. Natural order is by language name.
 */
public class Translation implements Serializable, Comparable<Translation> {
    private int id;
    private Language language;
    private String translation;
    private int flagCount;

    public Translation() {
    }

    public Translation(Language language, String translation) {
        this.language = language;
        this.translation = translation;
    }

    public Translation(int id, Language language, String translation, int flagCount) {
        this.id = id;
        this.language = language;
        this.translation = translation;
        this.flagCount = flagCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public int getFlagCount() {
        return flagCount;
    }

    public void setFlagCount(int flagCount) {
        this.flagCount = flagCount;
    }

    /** Adds one to the flag count. */
    public void flag() {
        flagCount++;
    }

    @Override
    public int compareTo(Translation other) {
        return language.getName().compareTo(other.getLanguage().getName());
    }
}
