package co.nordarex.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Japanese phrase with its translations.
 */
public class Phrase implements Serializable {
    private int id;
    private String japanese;
    private String romaji;
    private int dialectId;
    private boolean formal;
    private boolean slang;
    private int categoryId;
    private int subcategoryId;
    private List<Translation> translations = new ArrayList<Translation>();
    private ArrayList<Integer> flaggedTranslationIds = new ArrayList<Integer>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getJapanese() {
        return japanese;
    }

    public void setJapanese(String japanese) {
        this.japanese = japanese;
    }

    public String getRomaji() {
        return romaji;
    }

    public void setRomaji(String romaji) {
        this.romaji = romaji;
    }

    public int getDialectId() {
        return dialectId;
    }

    public void setDialectId(int dialectId) {
        this.dialectId = dialectId;
    }

    public boolean isFormal() {
        return formal;
    }

    public void setFormal(boolean formal) {
        this.formal = formal;
    }

    public boolean isSlang() {
        return slang;
    }

    public void setSlang(boolean slang) {
        this.slang = slang;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getSubcategoryId() {
        return subcategoryId;
    }

    public void setSubcategoryId(int subcategoryId) {
        this.subcategoryId = subcategoryId;
    }

    public List<Translation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<Translation> translations) {
        this.translations = translations;
    }

    public void addTranslation(Translation translation) {
        translations.add(translation);
    }

    /**
     * Records that the translation with the given id was flagged. The translation's own flag
     * count is not changed here; the caller calls {@link Translation#flag()} for that.
     */
    public void flagTranslation(int translationId) {
        if (!flaggedTranslationIds.contains(translationId)) {
            flaggedTranslationIds.add(translationId);
        }
    }
}
