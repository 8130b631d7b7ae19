/*
 * A checkable item that is always checked, with an empty label and the fixed id "placeholder".
 */
package app.ui2;

import app.launcher.Checkable;

public class PlaceholderItem implements Checkable {

    @Override
    public boolean isChecked() {
        return true;
    }

    @Override
    public String getLabel() {
        return "";
    }

    @Override
    public String getId() {
        return "placeholder";
    }
}
