// Stand-in of the host platform's API (kd.bos.*), not the host: an application log entry.
package kd.bos.log.api;

public class AppLogInfo {
}
