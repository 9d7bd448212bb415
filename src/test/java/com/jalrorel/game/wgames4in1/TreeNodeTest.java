/*
 * Exercises TreeNode as two move chains, one for undo and one for redo, through helpers that
 * record, undo and redo a move as a game would. It checks that writeTree and readTree restore both
 * chains, the node fields and the children. TreeNode's counters are static, so each test starts by
 * resetting them.
 */
package com.jalrorel.game.wgames4in1;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The undo/redo move history the card games keep: undo chain first, redo chain second. */
public class TreeNodeTest {

	/**
	 * Heads of the two chains; null is an empty chain.
	 */
	private TreeNode undo, redo;

	@Before
	public void clear() {
		TreeNode.resetCounters();
		undo = redo = null;
	}

	private TreeNode move(int from, int to) {
		// A new move drops the redo chain, because undone moves can no longer be redone.
		undo = TreeNode.insertAfter(undo);
		redo = null;
		undo.valueA = from;
		undo.valueB = to;
		return undo;
	}

	private void undoOne() {
		TreeNode node = undo;
		// The undo head goes to the front of the redo chain, and the node returned, the previous
		// move, becomes the undo head.
		undo = node.moveToSecondChain(redo);
		redo = node;
	}

	private void redoOne() {
		TreeNode node = redo;
		redo = node.moveToFirstChain(undo);
		undo = node;
	}

	private TreeNode[] roundTrip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TreeNode.writeTree(new DataOutputStream(bytes), undo, redo);
		return TreeNode.readTree(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void moveWithFollowUpsIsUndoneAndRedoneAsOne() throws Exception {
		move(1, 2);
		TreeNode second = move(3, 4);
		// Follow-ups are children of the move, so they travel with it when it is undone or redone.
		TreeNode.addChild(second).valueA = 7;
		TreeNode.addChild(second).valueA = 8;

		undoOne();
		assertSame(second, redo);
		assertEquals(1, undo.valueA);
		assertEquals(2, redo.children.length);

		redoOne();
		assertSame(second, undo);
		assertNull(redo);
		assertEquals(8, undo.children[1].valueA);
	}

	@Test
	public void newMoveClearsRedoChainInTheSave() throws Exception {
		move(1, 2);
		move(3, 4);
		undoOne();
		move(5, 6);

		TreeNode[] read = roundTrip();
		assertEquals(5, read[0].valueA);
		assertNull(read[1]);
	}

	@Test
	public void chainsAreSavedWholeWhenTheCountersDifferFromThem() throws Exception {
		move(1, 2);
		move(3, 4);
		undoOne();
		// The counters, shared by all games, no longer match the chains.
		TreeNode.resetCounters();

		TreeNode[] read = roundTrip();
		assertEquals(1, read[0].valueA);
		assertEquals(3, read[1].valueA);
	}

	@Test
	public void writeTreeReadTreeKeepsBothChainsAndChildren() throws Exception {
		move(1, 2).typeA = 3;
		TreeNode second = move(4, 5);
		second.flagged = true;
		second.values = new int[] {9, 10};
		TreeNode.addChild(second).id = 42;
		move(6, 7);
		undoOne();

		TreeNode[] read = roundTrip();
		TreeNode head = read[0];
		assertEquals(4, head.valueA);
		assertTrue(head.flagged);
		assertArrayEquals(new int[] {9, 10}, head.values);
		assertEquals(42, head.children[0].id);
		assertEquals(6, read[1].valueA);

		// The counters were restored with the chains: undo and redo go on from the saved state.
		undo = read[0];
		redo = read[1];
		// Undoing from move 4 reaches move 1 (typeA 3); the two redos bring back 4 and then 6,
		// which leaves redo empty.
		undoOne();
		assertEquals(1, undo.valueA);
		assertEquals(3, undo.typeA);
		redoOne();
		redoOne();
		assertEquals(6, undo.valueA);
		assertNull(redo);
	}
}
