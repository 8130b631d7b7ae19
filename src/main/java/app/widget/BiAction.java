/*
 * Two-argument callback; bindGroup passes each item and its bound view.
 */
package app.widget;

public interface BiAction<A, B> {

    void apply(A a, B b);

}
