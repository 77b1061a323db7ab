package util;

/**
 * The debug print.
 */
public class U {

    public static void p(Object o) {
        System.out.println(o);
    }
}
