/*
 * Maps the printer's numeric paper codes 1 to 5 to named paper kinds, each with a display name.
 */
package io.aldemex.uniplugin.bean;

public enum PaperType {
    /**
     * This shares code 1 with TYPE_GAP, so getTypeByCode never returns this entry.
     */
    TYPE_DEFAULT_SELECT("默认", 1),

    /**
     * 1：间隙纸
     */
    TYPE_GAP("间隙纸", 1),
    /**
     * 2：黑标纸
     */
    TYPE_BLACK("黑标纸", 2),

    /**
     * 3：连续纸
     */
    TYPE_NONE("连续纸", 3),

    /**
     * 4：过孔纸
     */
    TYPE_HOLD("过孔纸", 4),

    /**
     * 5：透明纸
     */
    TYPE_TRANSPARENT("透明纸", 5),
    ;

    private final String name;
    private final int code;

    private PaperType(String name, int code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code outside 1 to 5, including 0 or a negative value, falls back to TYPE_GAP; for
     * example, 7 gives gap paper.
     */
    public static PaperType getTypeByCode(int code) {
        switch (code) {
            case 1:
                return TYPE_GAP;
            case 2:
                return TYPE_BLACK;
            case 3:
                return TYPE_NONE;
            case 4:
                return TYPE_HOLD;
            case 5:
                return TYPE_TRANSPARENT;
            default:
                return TYPE_GAP;
        }
    }
}
