/**
 * Shared text tables and a zero BASE_ANGLE, inherited by implementers such as GameController;
 * promptStrings and buttonStrings are read by position, and several of their slots hold empty
 * strings.
 */
public interface GameConstants {
    int BASE_ANGLE = 0;
    String[] promptStrings = new String[]{"\u786e\u5b9a", "\u8fd4\u56de\u9996\u9875\uff1f", "\u9000\u51fa\u6e38\u620f\uff1f", "\u662f",
            "\u5426", "\u597d\u7684", "\u8bf7\u7a0d\u540e", "\u63095\u5f00\u59cb", "", "", "", ""};
    String[] buttonStrings = new String[]{"", "", "\u9009\u62e9", "\u8fd4\u56de", "\u9000\u51fa", "\u7ee7\u7eed", "\u83dc\u5355", "\u5f00\u59cb",
            "\u91cd\u8bd5", "\u5c04\u95e8", "\u4f20\u4e2d", "\u89e3\u56f4", "\u662f", "\u5426", "\u786e\u5b9a", "\u8df3\u8fc7", "\u53d1\u7403",
            "\u9996\u9875"};
}
