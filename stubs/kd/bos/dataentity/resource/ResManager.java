// Stand-in of the host platform's API (kd.bos.*), not the host: gives back the given text, with the
// format arguments applied.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
