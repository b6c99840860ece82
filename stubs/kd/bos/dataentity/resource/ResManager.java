// Stand-in for the host platform's API (kd.bos): the localized-text lookup. There is one language here,
// so it returns the given text, formatted with the arguments when there are any.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
