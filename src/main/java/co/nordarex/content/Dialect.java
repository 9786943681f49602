package co.nordarex.content;

import java.io.Serializable;

/**
 * A Japanese dialect. Natural order is by name.
 */
public class Dialect implements Serializable, Comparable<Dialect> {
    private int id;
    private String name;
    private boolean disabled;

    public Dialect() {
    }

    public Dialect(int id, String name) {
        this.id = id;
        this.name = name;
    }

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

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    @Override
    public int compareTo(Dialect other) {
        return name.compareTo(other.getName());
    }
}
