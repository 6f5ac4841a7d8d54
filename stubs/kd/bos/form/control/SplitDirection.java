// Stand-in of the host platform's API (kd.bos.*), not the host: which side of a split container folds.
package kd.bos.form.control;

public enum SplitDirection {
    up, down, left, right
}
