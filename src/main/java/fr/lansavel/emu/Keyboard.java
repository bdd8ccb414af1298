package fr.lansavel.emu;

import java.util.HashMap;
import java.util.Map;

/**
 * Table de correspondance : position dans la matrice du clavier AMSTRAD CPC
 * (ligne, colonne) des touches spéciales et des caractères.
 */
public final class Keyboard {

    private Keyboard() {
    }

    // Modificateurs et touches spéciales : {ligne, colonne}
    public static final int[] SHIFT     = {2, 5};
    public static final int[] CONTROL   = {2, 7};
    public static final int[] RETURN    = {2, 2};
    public static final int[] ENTER     = {0, 6};
    public static final int[] ESC       = {8, 2};
    public static final int[] DEL       = {9, 7};
    public static final int[] CLR       = {2, 0};
    public static final int[] COPY      = {1, 1};
    public static final int[] TAB       = {8, 4};
    public static final int[] CAPS      = {8, 6};
    public static final int[] SPACE     = {5, 7};

    public static final int[] CUR_UP    = {0, 0};
    public static final int[] CUR_RIGHT = {0, 1};
    public static final int[] CUR_DOWN  = {0, 2};
    public static final int[] CUR_LEFT  = {1, 0};

    // Joystick 1
    public static final int[] JOY_UP    = {9, 0};
    public static final int[] JOY_DOWN  = {9, 1};
    public static final int[] JOY_LEFT  = {9, 2};
    public static final int[] JOY_RIGHT = {9, 3};
    public static final int[] JOY_FIRE1 = {9, 4};
    public static final int[] JOY_FIRE2 = {9, 5};

    public static final int[][] FKEYS = {{1, 7}, {1, 5}, {1, 6}, {0, 5}, {2, 4}, {1, 4}, {0, 4}, {1, 2}, {1, 3}, {0, 3}};

    private static final Map<Character, int[]> CHARS = new HashMap<>();

    static {
        String[] rows = {
                null, null, null,                      // lignes 0..2 gérées par les touches spéciales ci-dessus
                "^-@P;:/.",
                "09OILKM,",
                "87UYHJN ",
                "65RTGFBV",
                "43EWSDCX",
                "12\0Q\0A\0Z",
        };
        for (int r = 3; r <= 8; r++) {
            for (int c = 0; c < 8; c++) {
                char ch = rows[r].charAt(c);
                if (ch != 0) {
                    CHARS.put(ch, new int[] {r, c, 0});
                }
            }
        }
        // crochets, barre oblique inverse et retour à la ligne
        CHARS.put('[', new int[] {2, 1, 0});
        CHARS.put(']', new int[] {2, 3, 0});
        CHARS.put('\\', new int[] {2, 6, 0});
        CHARS.put('\n', new int[] {2, 2, 0});
        // les symboles obtenus par SHIFT héritent de la position de leur caractère de base
        String shifts = "!1\"2#3$4%5&6'7(8)9_0=-£^|@+;*:?/>.<,{[}]`\\";
        for (int i = 0; i < shifts.length(); i += 2) {
            int[] base = CHARS.get(shifts.charAt(i + 1));
            CHARS.put(shifts.charAt(i), new int[] {base[0], base[1], 1});
        }
    }

    /** Position {ligne, colonne, shift requis} d'un caractère, ou null. */
    public static int[] forChar(char c) {
        return CHARS.get(Character.toUpperCase(c));
    }
}
