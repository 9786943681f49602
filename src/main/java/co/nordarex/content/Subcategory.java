package co.nordarex.content;

import java.io.Serializable;

/**
 * A subcategory of a {@link Category}. Natural order is by title.
 */
public class Subcategory implements Serializable, Comparable<Subcategory> {
    private int id;
    private String title;
    private boolean disabled;
    private int parentCategoryId;

    /** Returns a new subcategory with id 0, which stands for all phrases of the category. */
    public static Subcategory getEmpty() {
        return new Subcategory();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(int parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    @Override
    public int compareTo(Subcategory other) {
        return title.compareTo(other.getTitle());
    }
}
