/*
 * Constant tables of integer attribute ids, grouped for theme, style, colour, layout, text, icon
 * and extra use. Each group is a plain public array, and other code reads each one by its field
 * name.
 */
package app.ui;

public final class AttrIds {
    public static final int[] themeAttrIds = {
            16842948, 16842964, 2130771969,
            2130771970, 2130771981, 2130771982, 2130771983,
            2130771984, 2130771985
    };
    /**
     * The first id here is also the first entry of iconAttrIds, so a single id can belong to more
     * than one group.
     */
    public static final int[] styleAttrIds = {
            16843173, 16843551, 2130771968
    };

    public static final int[] colorAttrIds = {
            2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977
    };

    public static final int[] layoutAttrIds = {
            16844082, 16844083, 16844095,
            16844143, 16844144,
            2130771971,
            2130771978, 2130771979, 2130771980,
            2130771986
    };

    public static final int[] textAttrIds = {
            16843165, 16843166,
            16843169, 16843170, 16843171, 16843172,
            16843265, 16843275,
            16844048, 16844049, 16844050, 16844051
    };

    public static final int[] iconAttrIds = {
            16843173, 16844052
    };

    /**
     * A group that holds a single id.
     */
    public static final int[] extraAttrIds = {
            2130771987
    };
}
