// Stand-in of the host platform's API (kd.bos.*), not the host: a search in a lazily built org tree
// (the tree's root is kept as JSON in the page cache under treeCacheKey).
package kd.bos.org.model;

import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;

public class OrgTreeSearchParam {
    private final String searchText;
    private final IFormView view;
    private final TreeView treeView;
    private final String treeCacheKey;
    private final String orgViewNumber;
    private boolean clickNode;

    public OrgTreeSearchParam(String searchText, IFormView view, TreeView treeView, String treeCacheKey, String orgViewNumber) {
        this.searchText = searchText;
        this.view = view;
        this.treeView = treeView;
        this.treeCacheKey = treeCacheKey;
        this.orgViewNumber = orgViewNumber;
    }

    public String getSearchText() {
        return searchText;
    }

    public IFormView getView() {
        return view;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public String getTreeCacheKey() {
        return treeCacheKey;
    }

    public boolean isClickNode() {
        return clickNode;
    }

    public void setClickNode(boolean clickNode) {
        this.clickNode = clickNode;
    }
}
