// Stand-in of the host platform's API (kd.bos.*), not the host: one anchor of an anchor control: the panel it scrolls to and its title.
package kd.bos.entity;

import java.util.List;

public class AnchorItems {
    private final String key;
    private final String title;
    private final List<AnchorItems> children;

    public AnchorItems(String key, String title, List<AnchorItems> children) {
        this.key = key;
        this.title = title;
        this.children = children;
    }

    @Override
    public String toString() {
        return key + "(" + title + ")";
    }
}
