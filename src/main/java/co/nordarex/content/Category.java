package co.nordarex.content;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A phrase category with its subcategories. Natural order is by title.
 */
public class Category implements Serializable, Comparable<Category> {
    private int id;
    private String title;
    private boolean disabled;
    private ArrayList<Subcategory> subcategories = new ArrayList<Subcategory>();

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

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(ArrayList<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    public void addSubcategory(Subcategory subcategory) {
        subcategories.add(subcategory);
    }

    @Override
    public int compareTo(Category other) {
        return title.compareTo(other.getTitle());
    }
}
