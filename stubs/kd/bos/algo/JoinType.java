// Stand-in of the host platform's API (kd.bos.*), not the host.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
