/*
 * Marks an item that has an id and a label and reports a checked state.
 */
package app.launcher;

import app.widget.Identifiable;
import app.widget.Labeled;

public interface Checkable extends Identifiable, Labeled {
    boolean isChecked();
}
