/*
 * Identifies each web view slot, and the ordinal indexes per-style arrays.
 */
package inappbrowser.kokosoft.com;

public enum WebStyle {
    kFloat(0),
    kFull(1),
    kFloatRight(2),
    kMainCityWeb(3)
    ;

    private int value;
    WebStyle(int value) {
        this.value = value;
    }

    /**
     * Maps 0 to 3 onto a style and any other number to null, which WebHelper treats as "no
     * specific style".
     */
    public static WebStyle valueOf(int value){
        switch (value){
            case 0:
                return WebStyle.kFloat;
            case 1:
                return WebStyle.kFull;
            case 2:
                return WebStyle.kFloatRight;
            case 3:
                return WebStyle.kMainCityWeb;
            default:
                return null;
        }
    }
}
