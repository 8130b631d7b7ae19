/*
 * Callback that takes one value and returns nothing.
 */
package app.widget;

public interface Action<P> {

    void apply(P p);

}
