package app.binary;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is not thread safe.
 */
public class ByteTrie<T> {
	/**
	 * The root of the trie.
	 */
	private final Node<T> root = new Node<T>();
	
	/**
	 * The maximum depth (the longest byte sequence).
	 */
	private int maxDepth;
	
	public ByteTrie() {
	}

	public void insert(T value, byte[]... byteSequences) {
		Node<T> node = root;
		int curDepth = 0;
		for (byte[] bytes : byteSequences) {
			for (final byte b : bytes) {
				++curDepth;
				// Follow the link if we already have a node for that byte,
				// otherwise, create a new node.
				Node<T> nextNode = node.children.get(b);
				if (nextNode == null) {
					nextNode = new Node<T>();
					node.children.put(b, nextNode);
				}
				node = nextNode;
			}
		}
		node.setValue(value);
		maxDepth = Math.max(this.maxDepth, curDepth);
	}

	public T search(byte[] byteSequence) {
		Node<T> node = root;
		T value = node.value;
		for (final byte b : byteSequence) {
			node = node.children.get(b);
			if (node == null)
				break;
			if (node.value != null)
				value = node.value;
		}
		return value;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public void setRootValue(T value) {
		this.root.setValue(value);
	}

	static class Node<T> {
		public void setValue(T value) {
			if (this.value != null)
				throw new RuntimeException("Value already set for this trie node");
			this.value = value;
		}
		private final Map<Byte, Node<T>> children = new HashMap<Byte, Node<T>>();
		private T value = null;
	}
}
