package app.widget;

import java.util.Set;

/**
 * Wraps an item with a selection set that is meant to be shared by many wrappers, so toggling one
 * wrapper changes what all of them report. Membership relies on the item's equals and hashCode.
 * getId returns the wrapped item's id, so stable ids match the plain item.
 */
public class SelectableItem<T extends Identifiable> implements Identifiable {

    public final T item;
    public final Set<T> selected;

    public SelectableItem(T item, Set<T> selected) {
        this.item = item;
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected.contains(item);
    }

    public void toggle() {
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            selected.add(item);
        }
    }

    @Override
    public String getId() {
        return item.getId();
    }
}
