/*
 * Stand-in for the outside library's GTree (not served by a registry): a tree node holding
 * one value and its children in the order they were added (the task tree of CTask and DAO).
 */
package library;

import java.util.ArrayList;
import java.util.List;

public class GTree<T> {
	public T data;
	private final List<GTree<T>> children = new ArrayList<GTree<T>>();

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void addChild(GTree<T> child) {
		children.add(child);
	}

	public List<GTree<T>> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
