package com.jalrorel.game.wgames4in1;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A node is linked two ways: into a chain through next and into a tree through children. The chain
 * counters are static, so they are shared by every node.
 */
public final class TreeNode {

	int valueA;

	int valueB;

	byte typeA = -1;

	byte typeB = -1;

	byte typeC = 0;

	boolean flagged;

	int[] values = new int[0];

	public int id = 0;

	/** Next node in the chain. */
	private TreeNode next = null;

	/** Child nodes of this node. */
	TreeNode[] children = new TreeNode[0];

	private TreeNode() {
	}

	/**
	 * Creates a new node and appends it to the children of the given parent.
	 */
	public static TreeNode addChild(TreeNode parent) {
		// The children array grows by one copy per add. With a null parent, the new node is
		// returned unattached.
		TreeNode added = new TreeNode();
		if (parent != null) {
			int count = parent.children.length;

			TreeNode[] children2 = new TreeNode[count + 1];
			for (int i = 0; i < count; i++) {
				children2[i] = parent.children[i];
			}
			children2[count] = added;

			parent.children = children2;
		}
		return added;
	}

	/** Number of nodes in the first chain; written before its nodes. */
	private static int firstCount = 0;
	/** Number of nodes in the second chain; written before its nodes. */
	private static int secondCount = 0;

	/**
	 * Resets both chain counters.
	 */
	public static void resetCounters() {
		firstCount = 0;
		secondCount = 0;
	}

	/**
	 * Writes this node and recursively all its children to the given stream.
	 * @param dos stream to write
	 * @throws IOException if data write fails
	 */
	private void write(DataOutputStream dos) throws IOException {
		// Field order must match read exactly: id, three bytes, two ints, a boolean, the value
		// count with its values, then the child count with each child depth-first.
		dos.writeInt(this.id);
		dos.writeByte(this.typeA);
		dos.writeByte(this.typeB);
		dos.writeByte(this.typeC);
		dos.writeInt(this.valueA);
		dos.writeInt(this.valueB);
		dos.writeBoolean(this.flagged);

		dos.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			dos.writeInt(values[i]);
		}

		dos.writeInt(this.children.length);
		for (int i = 0; i < this.children.length; i++) {
			this.children[i].write(dos);
		}
	}

	/**
	 * Writes the nodes of two chains to the given output stream, each chain
	 * preceded by its length, which the counters are set to. Counterpart of {@link #readTree}.
	 * @param dos stream to write
	 * @param firstTree head of the first chain
	 * @param secondTree head of the second chain
	 */
	public static void writeTree(DataOutputStream dos, TreeNode firstTree, TreeNode secondTree) {
		try {
			// Any exception is printed and writing stops, and the caller gets no signal.
			firstCount = chainLength(firstTree);
			secondCount = chainLength(secondTree);
			dos.writeInt(firstCount);
			TreeNode tree = firstTree;
			// The count written is the number of nodes that follow it.
			for (int i = firstCount; i-- > 0; tree = tree.next) {
				tree.write(dos);
			}

			dos.writeInt(secondCount);
			tree = secondTree;
			for (int i = secondCount; i-- > 0; tree = tree.next) {
				tree.write(dos);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int chainLength(TreeNode tree) {
		int length = 0;
		for (; tree != null; tree = tree.next) {
			length++;
		}
		return length;
	}

	/**
	 * Reads the nodes of two chains from the given input stream.
	 * @param dis stream to read
	 * @return array with the heads of the two chains
	 */
	public static TreeNode[] readTree(DataInputStream dis) {
		TreeNode[] result = new TreeNode[2];
		try {
			int count = dis.readInt();
			// Reading replaces both static counters with the stored counts.
			firstCount = count;
			// The head is read separately, so the loop reads count - 1 more nodes.
			int remaining = count - 1;
			TreeNode last;
			if (count > 0) {
				last = new TreeNode();
				result[0] = last;
				result[0].read(dis);
			} else {
				last = null;
			}
			// If a node fails to read, the nodes read so far are kept and reading moves on to the
			// second chain.
			while (remaining-- > 0) {
				try {
					TreeNode tree = new TreeNode();
					tree.read(dis);
					last.next = tree;
					last = tree;
				} catch (Exception e) {
					System.err.println("1");
					e.printStackTrace();
					break;
				}
			}

			count = dis.readInt();
			secondCount = count;
			remaining = count - 1;
			// With a zero count, remaining is -1, so the loop below never touches last.
			if (count > 0) {
				last = new TreeNode();
				result[1] = last;
				result[1].read(dis);
			}
			while (remaining-- > 0) {
				try {
					TreeNode tree = new TreeNode();
					tree.read(dis);
					last.next = tree;
					last = tree;
				} catch (Exception e) {
					System.err.println("2");
					e.printStackTrace();
					// A failure here returns the chains as far as they were read.
					return result;
				}
			}
		} catch (Exception e) {
			// An early failure leaves the unread heads null in the result.
			System.err.println("3");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Creates a new node linked in front of the given one.
	 * @param next the node that follows the new node
	 * @return the new node
	 */
	public static TreeNode insertAfter(TreeNode next) {
		// The new node becomes the head before next. The first counter rises by one and the second
		// is reset to 0.
		TreeNode inserted = new TreeNode();
		inserted.next = next;
		firstCount++;
		secondCount = 0;
		return inserted;
	}

	/**
	 * Reads the current node and recursively all its children nodes from the
	 * given input stream.
	 * @param dis stream to read
	 * @throws IOException if data read fails
	 */
	private void read(DataInputStream dis) throws IOException {
		id = dis.readInt();
		this.typeA = dis.readByte();
		this.typeB = dis.readByte();
		this.typeC = dis.readByte();
		this.valueA = dis.readInt();
		this.valueB = dis.readInt();
		this.flagged = dis.readBoolean();

		// A negative stored length throws NegativeArraySizeException, which readTree catches.
		this.values = new int[dis.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = dis.readInt();
		}

		int count = dis.readInt();
		this.children = new TreeNode[count];
		for (int i = 0; i < count; i++) {
			this.children[i] = new TreeNode();
			this.children[i].read(dis);
		}
	}

	/**
	 * Replaces the next node in the chain, moving one count from the first
	 * counter to the second.
	 * @param next the new next node
	 * @return the previous next node
	 */
	public final TreeNode moveToSecondChain(TreeNode next) {
		// One count moves from the first counter to the second. moveToFirstChain does the reverse, and
		// neither changes the chains.
		firstCount--;
		secondCount++;
		TreeNode replaced = this.next;
		this.next = next;
		return replaced;
	}

	/**
	 * Replaces the next node in the chain, moving one count from the second
	 * counter to the first.
	 * @param next the new next node
	 * @return the previous next node
	 */
	public final TreeNode moveToFirstChain(TreeNode next) {
		secondCount--;
		firstCount++;
		TreeNode replaced = this.next;
		this.next = next;
		return replaced;
	}

}
