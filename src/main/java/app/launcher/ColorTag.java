/*
 * Named colour choices, each tied to a colour resource id. Black uses the platform's own black,
 * and every other tag uses a resource of the app.
 */
package app.launcher;

import com.quadero.tinylauncher.R;

public enum ColorTag {

    Black(android.R.color.black),
    White(R.color.white_50),
    BlueGray(R.color.blue_gray_50),
    Orange(R.color.deep_orange_50),
    Yellow(R.color.yellow_50),
    Green(R.color.green_50),
    Teal(R.color.teal_50),
    Cyan(R.color.cyan_50),
    DeepPurple(R.color.deep_purple_50),
    Purple(R.color.purple_50),
    Pink(R.color.pink_50),
    Red(R.color.red_50),;

    public final int colorRes;

    ColorTag(int colorRes) {
        this.colorRes = colorRes;
    }

}
