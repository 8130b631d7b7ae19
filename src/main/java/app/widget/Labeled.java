/*
 * Items that expose a display label string.
 */
package app.widget;

public interface Labeled {

    String getLabel();

}
