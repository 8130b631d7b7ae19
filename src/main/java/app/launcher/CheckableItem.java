/*
 * Base for list items whose checked state is set once at construction and never changes afterward.
 */
package app.launcher;

public abstract class CheckableItem implements Checkable {
    private final boolean checked;

    public CheckableItem(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }
}
