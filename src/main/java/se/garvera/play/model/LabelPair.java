/*
 * Mutable holder for two strings, first and second, set by the constructor and replaceable later
 * through setters; neither is checked, so either may be null.
 */
package se.garvera.play.model;

public class LabelPair {

    private String first;
    private String second;

    public LabelPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getSecond() {
        return second;
    }

    public String getFirst() {
        return first;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}
