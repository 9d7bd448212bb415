/*
 * Runs a game of FreeCell. The 52 card sprites are dealt into eight column vectors, and one slots
 * array holds both the four free cells and the four foundations; a card's foundation is slot 4
 * plus its slot value. A cursor or the pointer picks up a card, or a descending run of alternating
 * cards, and drops it elsewhere. Keys in step() and pointer input in handlePointer, which presses
 * key 53, both end in placeSelection for the slot row or in pickOrDropColumn for the columns;
 * selectCards marks every target that cannot take the selection as highlighted, and the cursor
 * code skips those targets. Each player move is pushed onto a TreeNode undo chain, and cards that
 * sendSafeCardsHome plays automatically hang as children of that move, so undo and redo treat them
 * together; once animations stop, step() puts arriving cards into their foundations, repeats the
 * automatic moves, lays out the columns again and recomputes the move limits.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Shared state: selectedPile and pickedFromColumn name where the current selection came from,
 * while cursorInCells, cursorColumn and cursorCell name the target. A card's highlighted flag
 * marks dealt cards inside loadOrDeal and means "cannot drop here" everywhere else.
 */
public final class FreeCellGame extends GameScreen {
  /**
   * Record store for the running game. deleteSave removes it, and a win calls deleteSave.
   */
  public static String storeName = "Solitaire";
  /**
   * Holds the board exactly as dealt. It is written once per new deal, so restart can reload the
   * same deal.
   */
  private static String tempSlotName = "Solitaire0";
  /**
   * Largest run the cursor may carry onto an empty column; set by updateMoveLimits.
   */
  private int maxRunToEmpty;
  /**
   * Largest run that selectCards lets onto a non-empty column.
   */
  private int maxRunOntoCard;
  /**
   * Rank that sendSafeCardsHome plays automatically. It is 0 (aces) until all four foundations
   * hold a card, then one above the lowest foundation rank.
   */
  private int autoPlayRank;
  /**
   * True while more than one card is picked up. Empty slots are then disabled, the cursor cannot
   * enter the slot row, and the pointer does not hit-test slots.
   */
  private boolean draggingStack;
  private boolean cursorInCells;
  /**
   * Cursor index in the columns and in the slot row (0 to 7, with foundations from 4). moveCursor
   * briefly sets these to -1 or 8 so that it can scan from one end.
   */
  private byte cursorColumn;
  private byte cursorCell;
  /**
   * Tells whether selectedPile indexes columns (true) or slots (false).
   */
  private boolean pickedFromColumn;
  /**
   * Index in the source column of the first selected card; the selection runs from here to the
   * column's last element.
   */
  private byte selectionStart;
  /**
   * Number of cards selected, recomputed by selectCards; it is 1 whenever the cursor is in the
   * slot row.
   */
  private int selectionSize;
  /**
   * Vertical step between cards in a column, set by layoutCards.
   */
  private int cardSpacing;
  /**
   * -1 means nothing is selected.
   */
  private byte selectedPile = (byte)-1;
  /**
   * Head of the undo chain, the latest move. redoStack heads the moves undone since then;
   * recordMove clears it on any new move.
   */
  private TreeNode undoStack = null;
  private TreeNode redoStack = null;
  /**
   * True while card animations run or automatic moves may follow. Keys and pointer actions are
   * ignored while it is set.
   */
  private boolean autoMoving = false;
  private boolean gameWon = false;
  /**
   * Cards sent to a foundation wait here while they animate; step() puts them into slots[suit + 4]
   * once all animations end.
   */
  private Vector homeCards = new Vector();
  /**
   * Set on the first step of a press so that later steps of the same hold do not act again; a
   * release clears it.
   */
  private boolean pointerHeld = false;
  /**
   * Swallows the release that follows a run resize near the bottom bar, so that release is not
   * taken as a bar button.
   */
  private boolean ignoreNextTap = false;
  /**
   * Set when a press itself picked up a column's run, so the release of that same press keeps it
   * held; a later tap on the run then puts it back.
   */
  private boolean columnTapPending = false;
  /**
   * Same rule as columnTapPending, for a card picked up from a free cell.
   */
  private boolean cellTapPending = false;
  /**
   * Position of the card under the last press. paint draws the drag marker only while both values
   * are above zero, and a release resets them.
   */
  private int tapAnchorX = 0;
  private int tapAnchorY = 0;
  /**
   * Strip of frames drawn under empty or moving slots; paint picks a frame by shifting the image
   * left by multiples of cardWidth.
   */
  private GameImage freeCellIcon;
  private GameImage cardMarkerIcon;
  /**
   * Indexed by card index: card i is built with suit i / 13 and rank i % 13, which the rest of the
   * code reads back as slot and offset.
   */
  private CardSprite[] cards;
  /**
   * Slots 0 to 3 are free cells and slots 4 to 7 are foundations. Foundation slot + 4 holds the
   * highest card of that suit played so far.
   */
  private CardSprite[] slots;
  /**
   * Each column lists its cards from the top of the screen down, so lastElement is the card that
   * can move.
   */
  private Vector[] columns;
  /**
   * Distance between the left edges of neighbouring columns: card width plus an even share of the
   * spare width.
   */
  private int columnPitch;
  private int columnsStartX;
  private int columnsTopY;
  private int cellRowY;
  private int[] slotX;
  /**
   * Whether an empty slot may be targeted. selectCards clears it for empty slots while a
   * multi-card run is held.
   */
  private boolean[] slotEnabled;
  
  public FreeCellGame(MainCanvas canvas, String title) {
    super(canvas, title);
    CardSprite.loadImages();
    this.freeCellIcon = MainCanvas.loadImage("free_cell");
    this.cardMarkerIcon = MainCanvas.loadImage("card_marker");
    this.gameIndex = 1;
    this.cards = new CardSprite[52];
    // Example: i = 14 gives suit 1 and rank 1. resolveCard and the foundation checks rely on this
    // order, where the card one rank lower in the same suit has index one lower.
    int rank = 0;
    int suit = 0;
    int i = 0;
    while (i < this.cards.length) {
      this.cards[i] = new CardSprite();
      this.cards[i].setStackSlot(suit, rank, i);
      if (++rank > 12) {
        rank = 0;
        suit += 1;
      }
      i++;
    }
    this.slots = new CardSprite[8];
    this.columns = new Vector[8];
    i = 0;
    while (i < 8) {
      this.columns[i] = new Vector();
      i++;
    }
    // The spare width after eight cards is split into eight gaps. With a 240 wide area and 25 wide
    // cards, 40 / 8 gives 5, columns start 2 pixels in (half a gap), and the pitch becomes 30.
    this.columnPitch = MainCanvas.layoutRect[2] - ScreenLayout.cardWidth * 8;
    this.columnPitch = CardSprite.roundDiv(this.columnPitch, 8);
    this.columnsStartX = MainCanvas.layoutRect[0] + (this.columnPitch >> 1);
    this.columnPitch += ScreenLayout.cardWidth;
    // Columns start one card height plus one and a half minCardSpacing below the top, leaving room
    // for the slot row.
    this.columnsTopY = MainCanvas.layoutRect[1] + ScreenLayout.cardHeight + ScreenLayout.minCardSpacing + (ScreenLayout.minCardSpacing >> 1);
    this.cellRowY = MainCanvas.layoutRect[1] + (ScreenLayout.minCardSpacing >> 1);
    this.slotX = new int[8];
    this.slotEnabled = new boolean[8];
    int x = this.columnsStartX;
    i = 0;
    // Free cells pack rightward from the first column, 2 pixels apart.
    while (i < 4) {
      this.slotX[i] = x;
      i++;
      x += ScreenLayout.cardWidth + 2;
    }
    // Foundations pack leftward from the last column, so slot 7 lines up with column 7.
    x = this.columnsStartX + this.columnPitch * 7;
    i = 7;
    while (i > 3) {
      this.slotX[i] = x;
      i--;
      x -= ScreenLayout.cardWidth + 2;
    }
    MainCanvas.soundPlayer.stopCurrent();
  }
  
  /**
   * Returns the card a foundation should show after its top card is taken back. That card is the
   * same suit one rank lower (spriteId - 1), moved to the foundation's place and turned face up.
   * For an ace it returns null, which empties the foundation.
   */
  private CardSprite resolveCard(CardSprite sprite) {
    CardSprite result;
    if (sprite.offset == 0) {
      result = null;
    } else {
      result = this.cards[sprite.spriteId - 1];
      result.faceUp = true;
      result.currentX = sprite.currentX;
      result.currentY = sprite.currentY;
    }
    return result;
  }
  
  /**
   * Move types: 0 column to column, 1 cell to cell, 2 cell to column, 3 column to cell, 4 column
   * to foundation, 5 cell to foundation. For types 4 and 5, typeC holds the card's suit instead of
   * a count. A normal move becomes the new head and drops the redo chain. An appended move becomes
   * a child of the current head, so undo and redo replay it together with that move.
   */
  private void recordMove(int moveType, byte toPile, byte fromPile, byte cardCount, boolean append) {
    TreeNode node;
    if (!append) {
      node = TreeNode.insertAfter(this.undoStack);
    } else {
      node = TreeNode.addChild(this.undoStack);
    }
    node.typeA = toPile;
    node.typeB = fromPile;
    node.typeC = cardCount;
    node.id = moveType;
    if (!append) {
      this.undoStack = node;
      this.redoStack = null;
    }
  }
  
  /**
   * Action 0 loads a save (fromTemp picks the temp slot that holds the starting deal); action 1 deals
   * a new game.
   */
  private void loadOrDeal(int action, boolean fromTemp) {
    MainCanvas.soundPlayer.stopAll();
    if (action == 0) {
      // Columns are emptied before reading, so loaded cards are not added on top of old ones.
      for (byte colIdx = 0; colIdx < 8; colIdx = (byte)(colIdx + 1)) {
        this.columns[colIdx].removeAllElements();
      }
      RecordStore store = null;
      DataInputStream in = null;
      ByteArrayInputStream bais = null;
      try {
        // Fields are read in exactly the order saveGame writes them; any change must be made in
        // both methods.
        store = RecordStore.openStore(!fromTemp ? storeName : tempSlotName, false);
        bais = new ByteArrayInputStream(store.loadRecord(1));
        in = new DataInputStream(bais);
        this.draggingStack = in.readBoolean();
        this.cursorInCells = in.readBoolean();
        this.cursorColumn = in.readByte();
        this.cursorCell = in.readByte();
        this.selectedPile = in.readByte();
        this.selectionStart = in.readByte();
        this.selectionSize = in.readInt();
        this.maxRunToEmpty = in.readInt();
        this.maxRunOntoCard = in.readInt();
        this.autoPlayRank = in.readInt();
        this.pickedFromColumn = in.readBoolean();
        // Each slot is stored as -1 when empty, or else as a card index followed by its faceUp,
        // highlighted and shifted flags.
        for (int i = 0; i < 8; i++) {
          int cardId = in.readByte();
          if (cardId == -1) {
            this.slots[i] = null;
          } else {
            this.slots[i] = this.cards[cardId];
            this.slots[i].setPosition(this.slotX[i], this.cellRowY);
            this.slots[i].faceUp = in.readBoolean();
            this.slots[i].highlighted = in.readBoolean();
            this.slots[i].shifted = in.readBoolean();
          }
        }
        for (int i = 0; i < 8; i++) {
          this.slotEnabled[i] = in.readBoolean();
        }
        // Each column is stored as a count byte, then each card's index and the same three flags.
        for (int col = 0; col < 8; col++) {
          Vector stack = this.columns[col];
          int count = in.readByte();
          for (int c = 0; c < count; c++) {
            int cardId = in.readByte();
            stack.addElement(this.cards[cardId]);
            this.cards[cardId].faceUp = in.readBoolean();
            this.cards[cardId].highlighted = in.readBoolean();
            this.cards[cardId].shifted = in.readBoolean();
          }
        }
        // readTree returns the undo head first and the redo head second.
        TreeNode[] trees = TreeNode.readTree(in);
        this.undoStack = trees[0];
        this.redoStack = trees[1];
      } catch (Exception e) {
        // a missing or damaged save keeps whatever was read so far
      } finally {
        if (store != null) {
          try {
            store.close();
            if (in != null) {
              in.close();
            }
            if (bais != null) {
              bais.close();
            }
          } catch (Exception e) {}
        }
        System.gc();
      }
      // Positions are not saved, so every column card is placed again from the loaded order.
      layoutCards();
      // The flag is flipped on purpose. switchCursorArea only acts when leaving the other area, so
      // the flip lets the call enter the saved area and place the cursor there. If nothing in that
      // area is reachable, the call falls back to the other area.
      if (this.cursorInCells) {
        this.cursorInCells = false;
        switchCursorArea(0);
      } else {
        this.cursorInCells = true;
        switchCursorArea(1);
      }
    } else if (action == 1) {
      // A new deal discards all history.
      this.undoStack = null;
      this.redoStack = null;
      TreeNode.resetCounters();
      for (byte i = 0; i < 8; i = (byte)(i + 1)) {
        this.slots[i] = null;
        this.slotEnabled[i] = true;
      }
      this.draggingStack = false;
      for (int i = 0; i < 8; i++) {
        this.columns[i].removeAllElements();
      }
      // In the deal below, highlighted marks the cards already dealt; it is cleared again when the
      // leftover cards are placed.
      for (int cardIdx = 0; cardIdx < 52; cardIdx++) {
        this.cards[cardIdx].resetState();
        this.cards[cardIdx].shifted = false;
      }
      System.gc();
      // Six random cards go to each column, 48 in all.
      int col = 0;
      while (col < 8) {
        for (byte row = 0; row < 6; row = (byte)(row + 1)) {
          int cardIndex = (byte)GameApp.randomInRange(0, 51);
          // a card already dealt is replaced by the next free one
          if (this.cards[cardIndex].highlighted) {
            while (cardIndex < 52 && this.cards[cardIndex].highlighted) {
              cardIndex++;
            }
            // Past the last index the scan restarts from 0. For example, a draw of 51 when card 51
            // is already dealt takes the lowest free index.
            if (cardIndex == 52) {
              cardIndex = 0;
              while (cardIndex < 52 && this.cards[cardIndex].highlighted) {
                cardIndex++;
              }
            }
          }
          this.columns[col].addElement(this.cards[cardIndex]);
          this.cards[cardIndex].highlighted = true;
        }
        col++;
      }
      // The four cards never drawn go in index order to columns 0 to 3, so those columns hold
      // seven cards and columns 4 to 7 hold six. Every mark is cleared along the way.
      col = 0;
      for (int cardIndex = 0; cardIndex < 52; cardIndex++) {
        if (!this.cards[cardIndex].highlighted) {
          this.columns[col].addElement(this.cards[cardIndex]);
          col++;
          if (col > 7) {
            col = 0;
          }
        }
        this.cards[cardIndex].highlighted = false;
      }
      this.cursorColumn = 0;
      this.cursorCell = 0;
      this.selectedPile = (byte)-1;
      layoutCards();
      updateMoveLimits();
      this.cursorInCells = true;
      switchCursorArea(1);
      // The temp store gets the starting deal first, for restart, and then the main store.
      saveGame(true);
      saveGame(false);
      MainCanvas.incrementSaveValue(13);
    }
    // enabled requests a redraw. sendSafeCardsHome then moves any card that is already playable
    // onto its foundation.
    this.enabled = true;
    sendSafeCardsHome();
  }
  
  /**
   * Writes the board, selection, cursor and history into record 1 of the chosen store, adding the
   * record when the store has none. The layout must mirror loadOrDeal. Any exception is swallowed.
   */
  private void saveGame(boolean temp) {
    RecordStore store = null;
    ByteArrayOutputStream baos = null;
    DataOutputStream out = null;
    try {
      store = RecordStore.openStore(!temp ? storeName : tempSlotName, true);
      baos = new ByteArrayOutputStream();
      out = new DataOutputStream(baos);
      out.writeBoolean(this.draggingStack);
      out.writeBoolean(this.cursorInCells);
      out.writeByte(this.cursorColumn);
      out.writeByte(this.cursorCell);
      out.writeByte(this.selectedPile);
      out.writeByte(this.selectionStart);
      out.writeInt(this.selectionSize);
      out.writeInt(this.maxRunToEmpty);
      out.writeInt(this.maxRunOntoCard);
      out.writeInt(this.autoPlayRank);
      out.writeBoolean(this.pickedFromColumn);
      // Uses the same encoding that loadOrDeal reads: -1 for an empty slot, otherwise the card
      // index and three flags.
      for (int i = 0; i < 8; i++) {
        if (this.slots[i] == null) {
          out.writeByte(-1);
        } else {
          out.writeByte(this.slots[i].spriteId);
          out.writeBoolean(this.slots[i].faceUp);
          out.writeBoolean(this.slots[i].highlighted);
          out.writeBoolean(this.slots[i].shifted);
        }
      }
      for (int i = 0; i < 8; i++) {
        out.writeBoolean(this.slotEnabled[i]);
      }
      for (int col = 0; col < 8; col++) {
        Vector stack = this.columns[col];
        int size = stack.size();
        out.writeByte(size);
        for (int row = 0; row < size; row++) {
          CardSprite sprite = (CardSprite)stack.elementAt(row);
          out.writeByte((byte)sprite.spriteId);
          out.writeBoolean(sprite.faceUp);
          out.writeBoolean(sprite.highlighted);
          out.writeBoolean(sprite.shifted);
        }
      }
      TreeNode.writeTree(out, this.undoStack, this.redoStack);
      byte[] data = baos.toByteArray();
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
      // saving is best effort
    } finally {
      if (store != null) {
        try {
          store.close();
          if (out != null) {
            out.close();
          }
          if (baos != null) {
            baos.close();
          }
        } catch (Exception e) {}
      }
      System.gc();
    }
  }
  
  /**
   * With pickUp true, marks the selection as shifted and sets highlighted on every slot and column
   * that cannot receive it. With pickUp false, clears those marks. from is the first card of the
   * selection and drives the foundation and stacking tests; it may be null only when pickUp is
   * false.
   */
  private void selectCards(boolean pickUp, CardSprite from) {
    boolean restrictEmpty;
    // With the cursor in the slot row, the size is taken as 1 and no column card is marked.
    // clearSelection and step() rely on this to clear highlights even when nothing is selected.
    if (this.cursorInCells) {
      this.selectionSize = 1;
    } else if (this.selectedPile >= 0) {
      Vector pile = this.columns[this.selectedPile];
      int total = pile.size();
      // Example: a column of 7 cards with selectionStart 4 gives a 3-card selection at indices 4
      // to 6.
      this.selectionSize = total - this.selectionStart;
      for (int i = this.selectionStart; i < total; i++) {
        CardSprite card = (CardSprite)pile.elementAt(i);
        card.shifted = pickUp;
      }
    } else {
      return;
    }
    if (pickUp) {
      // Only a multi-card pick disables the empty slots and sets draggingStack.
      restrictEmpty = this.selectionSize > 1;
      this.draggingStack = this.selectionSize > 1;
    } else {
      this.draggingStack = false;
      restrictEmpty = false;
    }
    // Empty slots are enabled unless a multi-card run is held. Occupied free cells are blocked
    // while a card is held and cleared otherwise.
    for (int slot = 0; slot < 8; slot++) {
      if (this.slots[slot] == null) {
        this.slotEnabled[slot] = !restrictEmpty;
      } else if (pickUp && slot >= 4) {
        // a foundation only takes a single card of its suit with the next rank
        this.slots[slot].highlighted = !(this.selectionSize <= 1 && from.slot == this.slots[slot].slot && from.offset == this.slots[slot].offset + 1);
      } else if (!this.slots[slot].shifted) {
        if (pickUp) {
          this.slots[slot].highlighted = true;
        } else {
          this.slots[slot].highlighted = restrictEmpty;
        }
      }
    }
    // Columns are tested by their last card. The source column is skipped unless the cursor is in
    // the slot row.
    for (int col = 0; col < 8; col++) {
      Vector pile = this.columns[col];
      if (pile.size() != 0 && (col != this.selectedPile || this.cursorInCells)) {
        CardSprite top = (CardSprite)pile.lastElement();
        boolean block = false;
        if (pickUp) {
          // maxRunOntoCard caps runs dropped on a non-empty column; moveCursor uses maxRunToEmpty
          // for empty columns.
          block = !canStack(top, from) || this.selectionSize > this.maxRunOntoCard;
        }
        // The block flag is copied to every face-up card from the bottom up, so a whole column
        // reads as either blocked or open; layoutCards turns every column card face up.
        for (int row = pile.size() - 1; row >= 0; row--) {
          CardSprite card = (CardSprite)pile.elementAt(row);
          if (!card.faceUp) break;
          card.highlighted = block;
        }
      }
    }
  }
  
  /**
   * True when bottom may lie on top. top must be face up, the two suits must come from opposite
   * pairs (0-1 against 2-3), and top must be exactly one rank higher. For example, rank 7 of suit
   * 0 takes rank 6 of suit 3 but not rank 6 of suit 1.
   */
  private static boolean canStack(CardSprite top, CardSprite bottom) {
    if (!top.faceUp) {
      return false;
    }
    return (top.slot < 2 && bottom.slot >= 2 || top.slot >= 2 && bottom.slot < 2) && top.offset - bottom.offset == 1;
  }
  
  /**
   * Direction 3 scans toward higher indices and direction 2 toward lower ones. In the columns, the
   * scan stops at a top card that is not highlighted, or at an empty column the selection fits.
   * With wrap false, a failed scan is retried once from the far end (-1 or 8), and that retry also
   * rechecks the starting position. MainCanvas.setCursor is called only when a target is found,
   * and switchCursorArea relies on this.
   */
  private void moveCursor(int direction, boolean wrap) {
    boolean found = false;
    switch (direction) {
      case 3: {
        if (this.cursorInCells) {
          for (int pos = this.cursorCell + 1; pos < 8; pos++) {
            // The first clause admits an empty, enabled free cell; for pos 4 and up it needs the
            // slot to be both filled and empty, so it never holds. The second clause admits any
            // occupied slot that is not highlighted.
            if ((pos < 4 || pos >= 4 && this.slots[pos] != null) && this.slots[pos] == null && this.slotEnabled[pos] || this.slots[pos] != null && !this.slots[pos].highlighted) {
              this.cursorCell = (byte)pos;
              MainCanvas.setCursor(this.slotX[pos] + (ScreenLayout.cardWidth >> 1), this.cellRowY + (ScreenLayout.cardHeight >> 1));
              found = true;
              break;
            }
          }
        } else if (this.cursorColumn < 7) {
          for (int col = this.cursorColumn + 1; col < 8; col++) {
            if (this.columns[col].size() == 0) {
              // An empty column accepts a selection of at most maxRunToEmpty cards.
              if (this.selectedPile == -1 || this.selectionSize <= this.maxRunToEmpty) {
                this.cursorColumn = (byte)col;
                pointToColumn();
                found = true;
                break;
              }
            } else if (!((CardSprite)this.columns[col].lastElement()).highlighted) {
              this.cursorColumn = (byte)col;
              pointToColumn();
              found = true;
              break;
            }
          }
        }
        // wrap also stops the recursion after one retry.
        if (!found && !wrap) {
          if (this.cursorInCells) {
            this.cursorCell = (byte)-1;
          } else {
            this.cursorColumn = (byte)-1;
          }
          moveCursor(3, true);
        }
        break;
      }
      case 2: {
        if (this.cursorInCells) {
          for (int pos = this.cursorCell - 1; pos >= 0; pos--) {
            if ((pos < 4 || pos >= 4 && this.slots[pos] != null) && this.slots[pos] == null && this.slotEnabled[pos] || this.slots[pos] != null && !this.slots[pos].highlighted) {
              this.cursorCell = (byte)pos;
              MainCanvas.setCursor(this.slotX[pos] + (ScreenLayout.cardWidth >> 1), this.cellRowY + (ScreenLayout.cardHeight >> 1));
              found = true;
              break;
            }
          }
        } else if (this.cursorColumn > 0) {
          for (int col = this.cursorColumn - 1; col >= 0; col--) {
            if (this.columns[col].size() == 0) {
              if (this.selectedPile == (byte)-1 || this.selectionSize <= this.maxRunToEmpty) {
                this.cursorColumn = (byte)col;
                pointToColumn();
                found = true;
                break;
              }
            } else if (!((CardSprite)this.columns[col].lastElement()).highlighted) {
              this.cursorColumn = (byte)col;
              pointToColumn();
              found = true;
              break;
            }
          }
        }
        if (!found && !wrap) {
          if (this.cursorInCells) {
            this.cursorCell = (byte)8;
          } else {
            this.cursorColumn = (byte)8;
          }
          moveCursor(2, true);
        }
        break;
      }
    }
  }
  
  /**
   * Acts on slot cursorCell with the current selection. An empty slot receives the last card of
   * the source column, or the card from another free cell. With nothing selected, an occupied free
   * cell is picked up, and choosing it again puts it back. An occupied foundation takes the
   * selected card. Fits are not checked here: selectCards highlights targets that do not fit, and
   * the cursor and pointer code skip them. undoRedo turns off recording when undo or redo replays
   * a move.
   */
  private void placeSelection(boolean undoRedo) {
    if (this.slots[this.cursorCell] == null) {
      if (this.selectedPile != (byte)-1) {
        if (this.pickedFromColumn) {
          CardSprite card = (CardSprite)this.columns[this.selectedPile].lastElement();
          // Only the last card leaves the column. A multi-card run cannot get here, because
          // draggingStack disables empty slots and stops slot hit tests.
          this.columns[this.selectedPile].removeElementAt(this.columns[this.selectedPile].size() - 1);
          this.slots[this.cursorCell] = card;
          card.moveTo(this.slotX[this.cursorCell], this.cellRowY);
          card.shifted = false;
          if (!undoRedo) {
            recordMove(3, this.cursorCell, this.selectedPile, (byte)1, false);
          }
        } else {
          this.slots[this.selectedPile].shifted = false;
          this.slots[this.selectedPile].moveTo(this.slotX[this.cursorCell], this.cellRowY);
          this.slots[this.cursorCell] = this.slots[this.selectedPile];
          this.slots[this.selectedPile] = null;
          if (!undoRedo) {
            recordMove(1, this.cursorCell, this.selectedPile, (byte)1, false);
          }
        }
        this.enabled = true;
        this.selectedPile = (byte)-1;
      }
    } else {
      if (this.selectedPile == (byte)-1) {
        // Foundation cards cannot be picked up.
        if (this.cursorCell > 3) {
          return;
        }
        this.selectedPile = this.cursorCell;
        this.slots[this.cursorCell].shifted = true;
        this.pickedFromColumn = false;
        selectCards(true, this.slots[this.cursorCell]);
      } else if (this.cursorCell == this.selectedPile && !this.pickedFromColumn) {
        this.slots[this.cursorCell].shifted = false;
        selectCards(false, null);
        this.selectedPile = (byte)-1;
      } else if (this.cursorCell > 3) {
        if (this.pickedFromColumn) {
          CardSprite card = (CardSprite)this.columns[this.selectedPile].lastElement();
          if (!undoRedo) {
            // Recorded before the card leaves the column; typeC keeps the card's suit so undo can
            // find the foundation.
            recordMove(4, (byte)-1, this.selectedPile, (byte)card.slot, false);
          }
          this.columns[this.selectedPile].removeElementAt(this.columns[this.selectedPile].size() - 1);
          card.moveTo(this.slotX[this.cursorCell], this.cellRowY);
          card.shifted = false;
          // step() puts the card into slots[suit + 4] once the animations end; until then the
          // foundation still holds its previous card.
          this.homeCards.addElement(card);
          this.selectedPile = (byte)-1;
        } else {
          if (!undoRedo) {
            recordMove(5, (byte)-1, this.selectedPile, (byte)this.slots[this.selectedPile].slot, false);
          }
          this.slots[this.selectedPile].shifted = false;
          this.slots[this.selectedPile].moveTo(this.slotX[this.cursorCell], this.cellRowY);
          this.homeCards.addElement(this.slots[this.selectedPile]);
          this.slots[this.selectedPile] = null;
          this.selectedPile = (byte)-1;
        }
      }
      this.enabled = true;
    }
  }
  
  /**
   * Area 0 moves the cursor into the slot row and area 1 into the columns. Each acts only when
   * leaving the other area, and area 0 is refused while a run is held. If the remembered position
   * is not a valid target, moveCursor scans from the left end. If the cursor did not move, nothing
   * qualified, so the old index and area are restored.
   */
  private void switchCursorArea(int area) {
    switch (area) {
      case 0: {
        if (!this.cursorInCells && !this.draggingStack) {
          this.cursorInCells = true;
          if (this.slots[this.cursorCell] != null && !this.slots[this.cursorCell].highlighted || this.slots[this.cursorCell] == null && this.slotEnabled[this.cursorCell]) {
            MainCanvas.setCursor(this.slotX[this.cursorCell] + (ScreenLayout.cardWidth >> 1), this.cellRowY + (ScreenLayout.cardHeight >> 1));
          } else {
            int xBefore = MainCanvas.cursorX;
            int yBefore = MainCanvas.cursorY;
            byte selectedCell = this.cursorCell;
            this.cursorCell = (byte)-1;
            moveCursor(3, true);
            // moveCursor reports success only by calling setCursor, so the cursor coordinates are
            // compared.
            if (xBefore == MainCanvas.cursorX && yBefore == MainCanvas.cursorY) {
              this.cursorCell = selectedCell;
              this.cursorInCells = false;
            }
          }
        }
        break;
      }
      case 1: {
        if (this.cursorInCells) {
          this.cursorInCells = false;
          boolean blocked;
          if (this.columns[this.cursorColumn].size() == 0) {
            blocked = this.selectedPile != -1 && this.selectionSize > this.maxRunToEmpty;
          } else {
            blocked = ((CardSprite)this.columns[this.cursorColumn].lastElement()).highlighted;
          }
          if (!blocked) {
            pointToColumn();
          } else {
            int xBefore = MainCanvas.cursorX;
            int yBefore = MainCanvas.cursorY;
            byte selectedColumn = this.cursorColumn;
            this.cursorColumn = (byte)-1;
            moveCursor(3, true);
            if (xBefore == MainCanvas.cursorX && yBefore == MainCanvas.cursorY) {
              this.cursorColumn = selectedColumn;
              this.cursorInCells = true;
            }
          }
        }
        break;
      }
    }
  }
  
  /**
   * With nothing selected, picks up the longest run of stacking cards at the end of the cursor
   * column. With a column selection, moves that run onto the cursor column, or puts it back when
   * the cursor is on the same column. With a free cell selection, moves that card onto the cursor
   * column. Fits are kept only by the highlighting that stops the cursor. undoRedo skips
   * recording.
   */
  private void pickOrDropColumn(boolean undoRedo) {
    Vector targetStack = this.columns[this.cursorColumn];
    if (this.selectedPile == (byte)-1) {
      int size = targetStack.size();
      if (size != 0) {
        CardSprite card = (CardSprite)targetStack.lastElement();
        if (size == 1) {
          card.shifted = true;
          this.selectionStart = 0;
        } else {
          boolean shortcut = false;
          // the top card fits its foundation, so it is picked up alone
          if (this.slots[card.slot + 4] != null && this.slots[card.slot + 4].spriteId == card.spriteId - 1) {
            size = targetStack.size() - 2;
            shortcut = true;
          }
          // Otherwise, and always in high score mode, the run extends upward while each card
          // stacks on the one below it. Example: in a column of 5 whose last three cards stack,
          // the loop stops at index 1 and selectionStart becomes 2.
          if (!shortcut || MainCanvas.highScoreMode) {
            size = targetStack.size() - 2;
            while (size >= 0) {
              CardSprite next = (CardSprite)targetStack.elementAt(size);
              if (!canStack(next, card)) break;
              card = next;
              size--;
            }
          }
          this.selectionStart = (byte)(size + 1);
        }
        this.selectedPile = this.cursorColumn;
        this.pickedFromColumn = true;
        selectCards(true, card);
        // In high score mode the run is trimmed from its upper end. Pairs of neighbouring cards
        // are walked from the top of the column until TouchTracker2.curY lies between them, and
        // each selected upper card passed on the way leaves the selection.
        if (MainCanvas.highScoreMode && targetStack.size() > 1) {
          CardSprite upper = (CardSprite)targetStack.elementAt(0);
          CardSprite lower = (CardSprite)targetStack.elementAt(1);
          int idx = 2;
          while (TouchTracker2.curY < upper.currentY || TouchTracker2.curY > lower.currentY) {
            if (upper.shifted) {
              adjustSelection(1);
            }
            if (idx >= targetStack.size()) {
              break;
            }
            upper = lower;
            lower = (CardSprite)targetStack.elementAt(idx++);
          }
        }
        this.enabled = true;
      }
    } else if (this.pickedFromColumn) {
      if (this.cursorColumn == this.selectedPile) {
        selectCards(false, null);
        this.selectedPile = (byte)-1;
      } else {
        // Cards are appended to the target in order. Each one animates to half a card height below
        // the last and starts 3 later; layoutCards in step() sets the final spacing.
        byte startIdx = this.selectionStart;
        Vector sourceStack = this.columns[this.selectedPile];
        int originY = this.columnsTopY;
        int originX = this.columnsStartX + this.columnPitch * this.cursorColumn;
        int targetY = originY;
        if (targetStack.size() > 0) {
          CardSprite top = (CardSprite)targetStack.lastElement();
          targetY = top.currentY + (ScreenLayout.cardHeight >> 1);
        }
        if (!undoRedo) {
          // typeC is the run length, which undo uses to find the run at the end of the target
          // column.
          recordMove(0, this.cursorColumn, this.selectedPile, (byte)(this.columns[this.selectedPile].size() - this.selectionStart), false);
        }
        int delay = 0;
        for (int idx = startIdx; idx < sourceStack.size(); idx++) {
          CardSprite card = (CardSprite)sourceStack.elementAt(idx);
          card.shifted = false;
          card.moveToWithDelay(originX, targetY, delay);
          this.columns[this.cursorColumn].addElement(card);
          targetY += ScreenLayout.cardHeight >> 1;
          delay += 3;
        }
        // setSize cuts the moved cards off the source. selectedPile stays set here, and step()
        // resets it once the animations finish.
        this.columns[this.selectedPile].setSize(this.selectionStart);
      }
      this.enabled = true;
    } else {
      if (!undoRedo) {
        recordMove(2, this.cursorColumn, this.selectedPile, (byte)1, false);
      }
      int originY = this.columnsTopY;
      int originX = this.columnsStartX + this.columnPitch * this.cursorColumn;
      int targetY = originY;
      if (targetStack.size() > 0) {
        CardSprite top = (CardSprite)targetStack.lastElement();
        targetY = top.currentY + (ScreenLayout.cardHeight >> 1);
      }
      CardSprite card = this.slots[this.selectedPile];
      card.shifted = false;
      this.slots[this.selectedPile] = null;
      targetStack.addElement(card);
      card.moveToWithDelay(originX, targetY, 0);
      this.enabled = true;
    }
  }
  
  /**
   * Direction 0 grows the column selection by the card above it, provided that card stacks.
   * Direction 1 shrinks the selection by its first card, never below one card. selectCards then
   * recomputes the size and highlights, and the cursor returns to the source column. selectedPile
   * must be a column.
   */
  private void adjustSelection(int direction) {
    Vector pile = this.columns[this.selectedPile];
    switch (direction) {
      case 0: {
        if (this.selectionStart == 0) {
          break;
        }
        CardSprite lower = (CardSprite)pile.elementAt(this.selectionStart);
        this.selectionStart = (byte)(this.selectionStart - 1);
        CardSprite upper = (CardSprite)pile.elementAt(this.selectionStart);
        if (!canStack(upper, lower)) {
          this.selectionStart = (byte)(this.selectionStart + 1);
          break;
        }
        selectCards(true, upper);
        this.enabled = true;
        this.cursorColumn = this.selectedPile;
        pointToColumn();
        break;
      }
      case 1: {
        if (this.selectionStart == pile.size() - 1) {
          break;
        }
        ((CardSprite)pile.elementAt(this.selectionStart)).shifted = false;
        this.selectionStart = (byte)(this.selectionStart + 1);
        CardSprite card = (CardSprite)pile.elementAt(this.selectionStart);
        selectCards(true, card);
        this.enabled = true;
        this.cursorColumn = this.selectedPile;
        pointToColumn();
        break;
      }
    }
  }
  
  /**
   * Uses moveCursor's rules to test whether the given column is a valid target. The scan starts at
   * a neighbour and moves toward the column; for example, column 5 is scanned from 4 moving right,
   * so a blocked column 5 leaves the cursor on another column and the method returns false. In the
   * slot row, moveCursor moves the cell cursor instead and the result is false, so callers also
   * test cursorInCells.
   */
  private boolean moveColumnCursor(int column) {
    if (column < 3) {
      this.cursorColumn = (byte)(column + 1);
      moveCursor(2, true);
    } else {
      this.cursorColumn = (byte)(column - 1);
      moveCursor(3, true);
    }
    return this.cursorColumn == column;
  }
  
  /**
   * Moves the head node to the redo chain and reverts its automatic foundation moves, last first.
   * It then reverts the move itself by replaying it from typeA back to typeB through
   * pickOrDropColumn or placeSelection, with recording off.
   */
  private void undo() {
    if (this.undoStack != null) {
      TreeNode node = this.undoStack;
      this.undoStack = this.undoStack.moveToSecondChain(this.redoStack);
      this.redoStack = node;
      if (node.children.length > 0) {
        for (int i = node.children.length - 1; i >= 0; i--) {
          TreeNode child = node.children[i];
          switch (child.id) {
            case 4: {
              // The foundation's top card goes back to the end of column typeB, and resolveCard
              // puts the next lower card of that suit back on show.
              CardSprite card = this.slots[child.typeC + 4];
              this.slots[child.typeC + 4] = resolveCard(card);
              int originY = this.columnsTopY;
              int originX = this.columnsStartX + this.columnPitch * child.typeB;
              int targetY = originY;
              if (this.columns[child.typeB].size() > 0) {
                CardSprite top = (CardSprite)this.columns[child.typeB].lastElement();
                targetY = top.currentY + (ScreenLayout.cardHeight >> 1);
              }
              card.moveTo(originX, targetY);
              this.columns[child.typeB].addElement(card);
              break;
            }
            case 5: {
              CardSprite card = this.slots[child.typeC + 4];
              this.slots[child.typeC + 4] = resolveCard(card);
              card.moveTo(this.slotX[child.typeB], this.cellRowY);
              this.slots[child.typeB] = card;
              break;
            }
          }
        }
      }
      switch (node.id) {
        case 0: {
          this.pickedFromColumn = true;
          this.selectedPile = node.typeA;
          this.cursorColumn = node.typeB;
          int idx = 0;
          while (idx < this.columns[this.selectedPile].size()) {
            ((CardSprite)this.columns[this.selectedPile].elementAt(idx)).shifted = false;
            idx++;
          }
          // The moved cards now sit at the end of toPile, so the run starts typeC cards from its
          // end.
          this.selectionStart = (byte)(this.columns[this.selectedPile].size() - node.typeC);
          pickOrDropColumn(true);
          break;
        }
        case 1: {
          this.pickedFromColumn = false;
          this.selectedPile = node.typeA;
          this.cursorCell = node.typeB;
          placeSelection(true);
          break;
        }
        // A cell-to-column move is reverted as a column-to-cell move: the card at the end of
        // column typeA goes back to cell typeB.
        case 2: {
          this.pickedFromColumn = true;
          this.selectedPile = node.typeA;
          this.cursorCell = node.typeB;
          int idx = 0;
          while (idx < this.columns[this.selectedPile].size()) {
            ((CardSprite)this.columns[this.selectedPile].elementAt(idx)).shifted = false;
            idx++;
          }
          placeSelection(true);
          break;
        }
        // A column-to-cell move is reverted as a cell-to-column move.
        case 3: {
          this.pickedFromColumn = false;
          this.selectedPile = node.typeA;
          this.cursorColumn = node.typeB;
          pickOrDropColumn(true);
          break;
        }
        case 4: {
          CardSprite card = this.slots[node.typeC + 4];
          this.slots[node.typeC + 4] = resolveCard(card);
          int originY = this.columnsTopY;
          int originX = this.columnsStartX + this.columnPitch * node.typeB;
          int targetY = originY;
          if (this.columns[node.typeB].size() > 0) {
            CardSprite top = (CardSprite)this.columns[node.typeB].lastElement();
            targetY = top.currentY + (ScreenLayout.cardHeight >> 1);
          }
          card.moveTo(originX, targetY);
          this.columns[node.typeB].addElement(card);
          break;
        }
        case 5: {
          CardSprite card = this.slots[node.typeC + 4];
          this.slots[node.typeC + 4] = resolveCard(card);
          card.moveTo(this.slotX[node.typeB], this.cellRowY);
          this.slots[node.typeB] = card;
          break;
        }
      }
    }
  }
  
  /**
   * Takes the head of the redo chain back onto the undo chain. It replays the move in its recorded
   * direction first, then the automatic moves in their original order, which is the reverse of
   * undo.
   */
  private void redo() {
    if (this.redoStack != null) {
      TreeNode node = this.redoStack;
      this.redoStack = this.redoStack.moveToFirstChain(this.undoStack);
      this.undoStack = node;
      switch (node.id) {
        case 0: {
          this.pickedFromColumn = true;
          this.selectedPile = node.typeB;
          this.cursorColumn = node.typeA;
          this.selectionStart = (byte)(this.columns[this.selectedPile].size() - node.typeC);
          pickOrDropColumn(true);
          break;
        }
        case 1: {
          this.pickedFromColumn = false;
          this.selectedPile = node.typeB;
          this.cursorCell = node.typeA;
          placeSelection(true);
          break;
        }
        case 2: {
          this.pickedFromColumn = false;
          this.selectedPile = node.typeB;
          this.cursorColumn = node.typeA;
          pickOrDropColumn(true);
          break;
        }
        case 3: {
          this.pickedFromColumn = true;
          this.selectedPile = node.typeB;
          this.cursorCell = node.typeA;
          placeSelection(true);
          break;
        }
        case 4: {
          // The column's last card goes home. homeCards delays filling the foundation slot until
          // the animation ends.
          CardSprite card = (CardSprite)this.columns[node.typeB].lastElement();
          this.columns[node.typeB].removeElement(card);
          card.moveTo(this.slotX[card.slot + 4], this.cellRowY);
          this.homeCards.addElement(card);
          break;
        }
        case 5: {
          CardSprite card = this.slots[node.typeB];
          card.moveTo(this.slotX[card.slot + 4], this.cellRowY);
          this.homeCards.addElement(card);
          this.slots[node.typeB] = null;
          break;
        }
      }
      if (node.children.length > 0) {
        for (int i = 0; i < node.children.length; i++) {
          TreeNode child = node.children[i];
          switch (child.id) {
            case 4: {
              CardSprite card = (CardSprite)this.columns[child.typeB].lastElement();
              this.columns[child.typeB].removeElement(card);
              card.moveTo(this.slotX[card.slot + 4], this.cellRowY);
              this.homeCards.addElement(card);
              break;
            }
            case 5:
              CardSprite card = this.slots[child.typeB];
              card.moveTo(this.slotX[card.slot + 4], this.cellRowY);
              this.homeCards.addElement(card);
              this.slots[child.typeB] = null;
              break;
          }
        }
      }
    }
  }
  
  /**
   * Spreads every column down from columnsTopY with one shared spacing: the room down to
   * layoutRect[3] divided by the tallest column, kept between minCardSpacing and maxCardSpacing.
   * Example: 200 pixels of room and a 10-card column give 20, which is lowered to maxCardSpacing
   * if that is smaller. Also turns every column card face up, which the highlight loop in
   * selectCards depends on.
   */
  private void layoutCards() {
    int maxHeight = 0;
    for (int col = 0; col < 8; col++) {
      if (maxHeight < this.columns[col].size()) {
        maxHeight = this.columns[col].size();
      }
    }
    if (maxHeight > 0) {
      this.cardSpacing = (MainCanvas.layoutRect[3] - this.columnsTopY) / maxHeight;
    } else {
      this.cardSpacing = ScreenLayout.maxCardSpacing;
    }
    if (this.cardSpacing > ScreenLayout.maxCardSpacing) {
      this.cardSpacing = ScreenLayout.maxCardSpacing;
    }
    if (this.cardSpacing < ScreenLayout.minCardSpacing) {
      this.cardSpacing = ScreenLayout.minCardSpacing;
    }
    int x = this.columnsStartX;
    for (int col = 0; col < 8; col++) {
      int count = this.columns[col].size();
      if (count != 0) {
        Vector stack = this.columns[col];
        int y = this.columnsTopY;
        for (int row = 0; row < count; row++) {
          CardSprite card = (CardSprite)stack.elementAt(row);
          card.setPosition(x, y);
          card.faceUp = true;
          y += this.cardSpacing;
        }
      }
      x += this.columnPitch;
    }
  }
  
  /**
   * Puts the cursor on the centre of the column's last card, or of the first card position when
   * the column is empty. Does nothing while the cursor is in the slot row.
   */
  private void pointToColumn() {
    if (!this.cursorInCells) {
      if (this.columns[this.cursorColumn].size() == 0) {
        MainCanvas.setCursor(this.columnsStartX + this.columnPitch * this.cursorColumn + (ScreenLayout.cardWidth >> 1), this.columnsTopY + (ScreenLayout.cardHeight >> 1));
      } else {
        CardSprite top = (CardSprite)this.columns[this.cursorColumn].lastElement();
        MainCanvas.setCursor(top.currentX + (ScreenLayout.cardWidth >> 1), top.currentY + (ScreenLayout.cardHeight >> 1));
      }
    }
  }
  
  /**
   * Centres the cursor on slot cursorCell; does nothing while the cursor is in the columns.
   */
  private void pointToCell() {
    if (this.cursorInCells) {
      MainCanvas.setCursor(this.slotX[this.cursorCell] + (ScreenLayout.cardWidth >> 1), this.cellRowY + (ScreenLayout.cardHeight >> 1));
    }
  }
  
  /**
   * Drops the selection, its marks and the blocked highlights before undo or redo replays a move,
   * so that an undo or redo with nothing to replay leaves no hidden selection behind.
   */
  private void clearSelection() {
    for (int col = 0; col < this.columns.length; col++) {
      if (this.columns[col].size() > 0) {
        for (int row = 0; row < this.columns[col].size(); row++) {
          CardSprite card = (CardSprite)this.columns[col].elementAt(row);
          if (card.shifted) {
            card.shifted = false;
          }
        }
      }
    }
    // Only free cells are unmarked here, since a foundation card is never picked up.
    for (int i = 0; i < 4; i++) {
      CardSprite card = this.slots[i];
      if ((card != null) && (card.shifted)) {
        card.shifted = false;
      }
    }
    // As in step(): the cell area makes selectCards clear every column's highlights.
    boolean savedArea = this.cursorInCells;
    this.cursorInCells = true;
    selectCards(false, null);
    this.cursorInCells = savedArea;
    this.selectedPile = (byte)-1;
    this.enabled = true;
  }
  
  // free cells and empty columns decide how many cards move at once
  private void updateMoveLimits() {
    // Runs after each settled move and after each deal; moveCursor, switchCursorArea and
    // selectCards all read both limits.
    int openCells = 0;
    for (int i = 0; i < 4; i++) {
      if (this.slots[i] == null) {
        openCells++;
      }
    }
    int openColumns = 0;
    for (int c = 0; c < 8; c++) {
      if (this.columns[c].size() == 0) {
        openColumns++;
      }
    }
    // With 2 free cells and 1 empty column, maxRunToEmpty = 3 × 1 = 3 for an empty target and
    // maxRunOntoCard = 3 × 2 = 6 for a non-empty one.
    this.maxRunToEmpty = (openCells + 1) * openColumns;
    openColumns++;
    openCells++;
    this.maxRunOntoCard = openColumns * openCells;
  }
  
  /**
   * Moves to the foundations every free cell card, and every column's last card, whose rank equals
   * autoPlayRank. It takes at most one card per column per call and records each move as a child
   * of the current undo head. Returns true only when every free cell and column was already empty
   * when called, which step() treats as a win.
   */
  private boolean sendSafeCardsHome() {
    boolean cleared = false;
    if ((this.slots[4] != null) && (this.slots[5] != null) && (this.slots[6] != null) && (this.slots[7] != null)) {
      boolean blocked = false;
      // autoPlayRank becomes the first rank some foundation has not reached. Example: foundations
      // at ranks 2, 3, 2 and 5 give 3, because only the suits still at 2 lack their 3. With every
      // foundation at rank 12 nothing is found, and autoPlayRank keeps its value.
      for (int rank = 1; (rank <= 12) && (!blocked); rank++) {
        if ((this.slots[4].offset < rank) || (this.slots[5].offset < rank) || (this.slots[6].offset < rank) || (this.slots[7].offset < rank)) {
          this.autoPlayRank = rank;
          blocked = true;
        }
      }
    } else {
      this.autoPlayRank = 0;
    }
    cleared = true;
    for (int i = 0; i < 4; i++) {
      if (this.slots[i] != null) {
        if (this.slots[i].offset == this.autoPlayRank) {
          this.slots[i].moveTo(this.slotX[this.slots[i].slot + 4], this.cellRowY);
          this.homeCards.addElement(this.slots[i]);
          recordMove(5, (byte)-1, (byte)i, (byte)this.slots[i].slot, true);
          this.slots[i] = null;
        }
        // cleared turns false for any free cell that was occupied when checked, even one emptied
        // just above.
        cleared = false;
      }
    }
    for (int col = 0; col < 8; col++) {
      if (this.columns[col].size() > 0) {
        CardSprite top = (CardSprite)this.columns[col].lastElement();
        if (top.offset == this.autoPlayRank) {
          top.moveTo(this.slotX[top.slot + 4], this.cellRowY);
          this.homeCards.addElement(top);
          this.columns[col].removeElementAt(this.columns[col].size() - 1);
          recordMove(4, (byte)-1, (byte)col, (byte)top.slot, true);
        }
        cleared = false;
      }
    }
    return cleared;
  }
  
  /**
   * Saves the game, then drops the board and the card images. The arrays become null, so the
   * screen cannot be painted or stepped afterwards. For a won game, the record just written is
   * deleted.
   */
  @Override
  public final void save() {
    saveGame(false);
    for (byte col = 0; col < 8; col = (byte)(col + 1)) {
      this.columns[col].removeAllElements();
      this.columns[col] = null;
    }
    this.columns = null;
    this.slots = null;
    this.slotEnabled = null;
    this.cards = null;
    CardSprite.releaseImages();
    this.freeCellIcon = null;
    if (this.gameWon) {
      deleteSave();
    }
    System.gc();
  }
  
  @Override
  public final void start(int action) {
    loadOrDeal(action, false);
  }
  
  @Override
  public final void resetLayout() {}
  
  /**
   * Redraws the off-screen image only when enabled is set or a drag is in progress. It then always
   * copies the image to g and adds either the cursor and soft keys or the touch buttons.
   */
  @Override
  public final void paint(Graphics g) {
    if (this.enabled || TouchTracker2.isDragging()) {
      this.enabled = false;
      Graphics canvas = MainCanvas.popupImage.getGraphics();
      canvas.drawImage(MainCanvas.backBuffer, 0, 0, 20);
      if (MainCanvas.screenWidth >= 480) {
        MainCanvas.font.drawString(canvas, this.title, MainCanvas.screenWidth >> 1, (MainCanvas.topBarHeight >> 1) - (MainCanvas.font.getHeight() >> 1), 17);
      } else {
        MainCanvas.font.drawString(canvas, this.title, MainCanvas.screenWidth >> 1, 0, 17);
      }
      int slotY = this.cellRowY;
      for (int i = 0; i < 8; i++) {
        // Empty slots, and slots whose card is still moving, show a placeholder frame. A free cell
        // uses the second frame, or the first while a run is held and the cell is disabled;
        // foundation i uses frame i - 2.
        if ((this.slots[i] == null) || ((this.slots[i] != null) && (this.slots[i].isAnimating()))) {
          canvas.setClip(this.slotX[i], slotY, ScreenLayout.cardWidth, ScreenLayout.cardHeight);
          if (i < 4) {
            int offset = (!this.draggingStack) || (this.slotEnabled[i]) ? ScreenLayout.cardWidth : 0;
            canvas.drawImage(this.freeCellIcon, this.slotX[i] - offset, slotY, 20);
          } else {
            canvas.drawImage(this.freeCellIcon, this.slotX[i] - ScreenLayout.cardWidth * (i + 2 - 4), slotY, 20);
          }
          canvas.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        } else {
          this.slots[i].draw(canvas);
        }
      }
      for (int col = 0; col < 8; col++) {
        int count = this.columns[col].size();
        if (count != 0) {
          Vector stack = this.columns[col];
          // Column cards are drawn top to bottom so each overlaps the one above. Moving cards are
          // skipped here and drawn last by drawAll, so they appear over the board.
          for (int row = 0; row < count; row++) {
            CardSprite card = (CardSprite)stack.elementAt(row);
            if (!card.isAnimating()) {
              card.draw(canvas);
            }
          }
        }
      }
      CardSprite.drawAll(canvas);
      // Keeps enabled set so that the marker follows the pointer on the next frame.
      if ((TouchTracker2.isDragging()) && (this.tapAnchorX > 0) && (this.tapAnchorY > 0)) {
        canvas.drawImage(this.cardMarkerIcon, TouchTracker2.curX, TouchTracker2.curY, 3);
        this.enabled = true;
      }
    }
    g.drawImage(MainCanvas.popupImage, 0, 0, 20);
    if (!this.parent.touchUi) {
      MainCanvas.drawCursor(g);
      this.parent.drawFormSoftKeys(g, MainCanvas.getText("MENU"), null);
    } else {
      this.parent.drawTouchButtons(g);
      if ((MainCanvas.extraOption) && (MainCanvas.touchDirty)) {
        MainCanvas.drawCursor(g);
      }
    }
  }
  
  /**
   * A press picks up under the pointer and a release drops there. Both act by pressing key 53, so
   * the action itself runs in step().
   */
  @Override
  public final boolean handlePointer(int x, int y) {
    // Half the space between two columns; it widens each column's hit area on both sides.
    int halfGap = (this.columnPitch - ScreenLayout.cardWidth) / 2;
    if (super.handlePointer(x, y)) {
      return true;
    }
    if (TouchTracker2.isReleasing()) {
      // One release is swallowed after a run resize near the bottom bar.
      if (this.ignoreNextTap) {
        this.ignoreNextTap = false;
        this.pointerHeld = false;
        return false;
      }
      // the bottom bar holds menu, info, undo and redo
      if (TouchTracker2.curY >= MainCanvas.screenHeight - this.parent.getBarHeight()) {
        // Quarters of the screen width, left to right: pause menu, help, undo, redo.
        int quarter = MainCanvas.screenWidth >> 2;
        int half = MainCanvas.screenWidth >> 1;
        this.pointerHeld = false;
        if (TouchTracker2.curX <= quarter) {
          if (this.autoMoving) {
            return false;
          }
          this.parent.showPauseMenu();
        } else if (TouchTracker2.curX <= half) {
          if (this.autoMoving) {
            return false;
          }
          this.parent.showGameHelp(this.gameIndex);
        } else if (TouchTracker2.curX <= quarter + half) {
          if (this.autoMoving) {
            return false;
          }
          clearSelection();
          undo();
        } else {
          if (this.autoMoving) {
            return false;
          }
          clearSelection();
          redo();
        }
        return true;
      }
      this.tapAnchorY = 0;
      this.tapAnchorX = 0;
      this.pointerHeld = false;
      if (this.autoMoving) {
        return false;
      }
      // An empty column is hit anywhere below columnsTopY within its widened width. A drop there
      // needs moveColumnCursor to reach the column, which means the run fits.
      for (byte col = 0; col < 8; col = (byte)(col + 1)) {
        Vector stack = this.columns[col];
        if (stack.size() == 0) {
          if ((x >= this.columnsStartX + this.columnPitch * col - halfGap) && (x <= this.columnsStartX + this.columnPitch * col + ScreenLayout.cardWidth + halfGap) && (y >= this.columnsTopY)) {
            if ((moveColumnCursor(col)) || (this.cursorInCells)) {
              // Acts when another pile is selected, or when the cursor was in the slot row, where
              // selectedPile may be a cell index that only happens to equal col.
              if (((this.selectedPile >= 0) && (col != this.selectedPile)) || ((col == this.selectedPile) && (this.cursorInCells))) {
                this.cursorInCells = false;
                this.cursorColumn = col;
                this.parent.onKey(53);
              }
              return true;
            }
            return false;
          }
        } else {
          CardSprite top = (CardSprite)stack.lastElement();
          // A non-empty column is hit within its widened width. Vertically, the area runs from
          // half a card above its last card (or from the top of the column in high score mode) to
          // one and a half cards below that card's top.
          if ((x >= top.currentX - halfGap) && (x < top.currentX + ScreenLayout.cardWidth + halfGap)) {
            int minY = this.columnsTopY;
            if (!MainCanvas.highScoreMode) {
              minY = top.currentY - ScreenLayout.cardHeight / 2;
            }
            if ((y >= minY) && (y <= top.currentY + ScreenLayout.cardHeight + ScreenLayout.cardHeight / 2)) {
              if (!top.highlighted) {
                // A release on the selected run puts it back only if this same press did not pick
                // it up, which columnTapPending records.
                if (((this.selectedPile >= 0) && (col != this.selectedPile)) || ((col == this.selectedPile) && (top.shifted) && (!this.columnTapPending)) || ((col == this.selectedPile) && (this.cursorInCells))) {
                  this.cursorInCells = false;
                  this.cursorColumn = col;
                  this.parent.onKey(53);
                }
                this.columnTapPending = false;
                return true;
              }
              this.columnTapPending = false;
              return false;
            }
          }
        }
      }
      // No slot accepts a multi-card run, so the slot row is not hit-tested while one is held.
      int slotY = this.cellRowY;
      if (this.draggingStack) {
        return false;
      }
      for (byte cell = 0; cell < 8; cell = (byte)(cell + 1)) {
        if (this.slots[cell] == null) {
          if ((x < this.slotX[cell]) || (x > this.slotX[cell] + ScreenLayout.cardWidth) || (y < slotY) || (y > slotY + ScreenLayout.cardHeight)) continue;
          // Empty foundations take the touch, but they cannot be targeted.
          if (cell >= 4) {
            return true;
          }
          if (((this.selectedPile >= 0) && (cell != this.selectedPile)) || ((cell == this.selectedPile) && (!this.cursorInCells))) {
            this.cursorInCells = true;
            this.cursorCell = cell;
            this.parent.onKey(53);
          }
          return true;
        }
        CardSprite cellCard = this.slots[cell];
        if ((x >= cellCard.currentX) && (x <= cellCard.currentX + ScreenLayout.cardWidth) && (y >= cellCard.currentY) && (y <= cellCard.currentY + ScreenLayout.cardHeight)) {
          if (!cellCard.highlighted) {
            if (((this.selectedPile >= 0) && (cell != this.selectedPile)) || ((cell == this.selectedPile) && (cellCard.shifted) && (!this.cellTapPending)) || ((cell == this.selectedPile) && (!this.cursorInCells))) {
              this.cursorInCells = true;
              this.cursorCell = cell;
              this.parent.onKey(53);
            }
            this.cellTapPending = false;
            return true;
          }
          this.cellTapPending = false;
          return false;
        }
        if (cell == this.selectedPile) {
          this.cellTapPending = false;
        }
      }
    } else if ((!TouchTracker2.isDragging()) && (TouchTracker2.isPressing())) {
      if (this.pointerHeld) {
        return false;
      }
      this.pointerHeld = true;
      this.columnTapPending = false;
      this.cellTapPending = false;
      if (this.autoMoving) {
        return false;
      }
      for (byte col = 0; col < 8; col = (byte)(col + 1)) {
        Vector stack = this.columns[col];
        if (stack.size() == 0) {
          if ((x >= this.columnsStartX + this.columnPitch * col - halfGap) && (x <= this.columnsStartX + this.columnPitch * col + ScreenLayout.cardWidth + halfGap) && (y >= this.columnsTopY)) {
            if ((moveColumnCursor(col)) || (this.cursorInCells)) {
              // A press acts only when nothing is selected or when it lands on the selected pile;
              // drops wait for the release.
              if ((this.selectedPile == -1) || (col == this.selectedPile)) {
                this.cursorInCells = false;
                this.cursorColumn = col;
                this.parent.onKey(53);
              }
              return true;
            }
            return false;
          }
        } else {
          CardSprite top = (CardSprite)stack.lastElement();
          if ((x >= top.currentX - halfGap) && (x < top.currentX + ScreenLayout.cardWidth + halfGap)) {
            int minY = this.columnsTopY;
            if (!MainCanvas.highScoreMode) {
              minY = top.currentY - ScreenLayout.cardHeight / 2;
            }
            if ((y > minY) && (y <= top.currentY + ScreenLayout.cardHeight + ScreenLayout.cardHeight / 2)) {
              if (!top.highlighted) {
                if (((this.selectedPile == -1) || (col == this.selectedPile)) && (!top.shifted)) {
                  this.cursorInCells = false;
                  this.cursorColumn = col;
                  this.parent.onKey(53);
                  // Records that this press did the pick-up, so its own release does not put the
                  // run back.
                  this.columnTapPending = true;
                }
                this.tapAnchorX = top.currentX;
                this.tapAnchorY = top.currentY;
                return true;
              }
              // A blocked last card that belongs to the selection still anchors the drag marker.
              if (top.shifted) {
                this.tapAnchorX = top.currentX;
                this.tapAnchorY = top.currentY;
              }
              return false;
            }
            // touching above or below a selected run grows or shrinks it
            if ((top.shifted) && (!MainCanvas.highScoreMode) && ((y < this.cellRowY) || (y > this.cellRowY + ScreenLayout.cardHeight))) {
              if (y <= top.currentY - ScreenLayout.cardHeight / 2) {
                adjustSelection(0);
              } else {
                adjustSelection(1);
              }
              // When this touch is on the bottom bar and the column reaches down to the bar, the
              // coming release is ignored so it does not press a bar button.
              if ((TouchTracker2.curY >= MainCanvas.screenHeight - this.parent.getBarHeight()) && (top.currentY + (ScreenLayout.cardHeight << 1) >= MainCanvas.screenHeight - this.parent.getBarHeight())) {
                this.ignoreNextTap = true;
              }
            }
          }
        }
      }
      int slotY = this.cellRowY;
      if (this.draggingStack) {
        return false;
      }
      for (byte cell = 0; cell < 8; cell = (byte)(cell + 1)) {
        if (this.slots[cell] == null) {
          if ((x < this.slotX[cell]) || (x > this.slotX[cell] + ScreenLayout.cardWidth) || (y < slotY) || (y > slotY + ScreenLayout.cardHeight)) continue;
          if (cell >= 4) {
            return true;
          }
          if ((this.selectedPile == -1) || (cell == this.selectedPile)) {
            this.cursorInCells = true;
            this.cursorCell = cell;
            this.parent.onKey(53);
          }
          return true;
        }
        CardSprite cellCard = this.slots[cell];
        if ((x >= cellCard.currentX) && (x <= cellCard.currentX + ScreenLayout.cardWidth) && (y >= cellCard.currentY) && (y <= cellCard.currentY + ScreenLayout.cardHeight)) {
          if (!cellCard.highlighted) {
            if (((this.selectedPile == -1) || (cell == this.selectedPile)) && (!cellCard.shifted)) {
              this.cursorInCells = true;
              this.cursorCell = cell;
              this.parent.onKey(53);
              this.cellTapPending = true;
            }
            this.tapAnchorX = cellCard.currentX;
            this.tapAnchorY = cellCard.currentY;
            return true;
          }
          this.tapAnchorX = cellCard.currentX;
          this.tapAnchorY = cellCard.currentY;
          return false;
        }
      }
    }
    return false;
  }
  
  /**
   * Advances the animations. Once they stop, it fills the foundations with the arriving cards and
   * plays further cards automatically, then either declares the win or resets the selection,
   * highlights, layout, limits and cursor. Each call handles at most one key, then sets
   * KeyCanvas.currentKey to 999999, the no-key value.
   */
  @Override
  public final void step() {
    if (!SoundManager.paused) {
      if (CardSprite.stepAllAnimations()) {
        this.autoMoving = true;
        this.enabled = true;
      } else if (this.autoMoving) {
        if (this.homeCards.size() > 0) {
          // Each card lands in the foundation of its suit, slot + 4.
          for (int i = 0; i < this.homeCards.size(); i++) {
            CardSprite card = (CardSprite)this.homeCards.elementAt(i);
            this.slots[(card.slot + 4)] = card;
          }
          this.homeCards.removeAllElements();
        }
        // More cards may start moving here. autoMoving then stays true, and this block runs again
        // when they stop, which chains the automatic moves.
        if (sendSafeCardsHome()) {
          deleteSave();
          this.gameWon = true;
          this.enabled = true;
          this.autoMoving = false;
          return;
        }
        this.selectedPile = (byte)-1;
        // With selectedPile at -1 and the cursor in the columns, selectCards would return early.
        // Switching to the cell area makes it clear every highlight instead.
        boolean savedArea = this.cursorInCells;
        this.cursorInCells = true;
        selectCards(false, null);
        this.cursorInCells = savedArea;
        layoutCards();
        updateMoveLimits();
        pointToColumn();
        if (!CardSprite.stepAllAnimations()) {
          this.autoMoving = false;
        }
        this.enabled = true;
      }
      // A won game keeps no history.
      if (this.gameWon) {
        this.undoStack = null;
        this.redoStack = null;
        TreeNode.resetCounters();
      }
      if ((this.gameWon) && (!this.autoMoving)) {
        MainCanvas.soundPlayer.playSound(13, 1);
        this.parent.openVectorMenu(8, null, MainCanvas.font.wrap(MainCanvas.getText("WIN_MSG"), MainCanvas.layoutRect[4]), new String[] { MainCanvas.getText("OK") });
        MainCanvas.incrementSaveValue(14);
      } else {
        // When touchDirty was false before this key, then in extraOption touch mode the key only
        // brings the cursor back into view and does nothing else.
        boolean wasLocked = !MainCanvas.touchDirty;
        if (KeyCanvas.currentKey != 999999) {
          MainCanvas.touchDirty = true;
        }
        if (this.parent.touchUi) {
          handlePointer(TouchTracker2.curX, TouchTracker2.curY);
        }
        // Translated codes: 6 and 7 grow the column selection, 8 and 9 shrink it, 4 and 5 move the
        // cursor left and right, 3 and 2 switch to the columns and to the slot row, 12 and 13 open
        // the pause menu, 10 picks up or drops, 1 redoes and 0 undoes. All of them are ignored
        // while autoMoving is set.
        switch (this.parent.translateKey(KeyCanvas.currentKey)) {
          case 6: 
          case 7: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            // Resizing applies only to a run picked up from a column, while the cursor is in the
            // columns.
            if ((this.cursorInCells) || (this.selectedPile < 0) || !this.pickedFromColumn) break;
            adjustSelection(0);
           
            break;
          case 8: 
          case 9: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            if ((this.cursorInCells) || (this.selectedPile < 0) || !this.pickedFromColumn) break;
            adjustSelection(1);
            
            break;
          case 4: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            moveCursor(2, false);
            
            break;
          case 5: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            moveCursor(3, false);
            
            break;
          case 3: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            switchCursorArea(1);
            
            break;
          case 2: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            switchCursorArea(0);
            
            break;
          case 13: 
          case 12: 
            if (this.autoMoving) break;
            this.parent.showPauseMenu();
            
            break;
          case 10: 
            if (this.autoMoving) break;
            if ((MainCanvas.extraOption) && (this.parent.touchUi) && (MainCanvas.touchDirty))
            {
              pointToColumn();
              pointToCell();
              if (wasLocked) {
                break;
              }
            }
            if (this.cursorInCells) {
              placeSelection(false);
            } else {
              pickOrDropColumn(false);
            }
            break;
          case 1: 
            if (this.autoMoving) break;
            clearSelection();
            redo();
            break;
          case 0: 
            if (this.autoMoving) break;
            clearSelection();
            undo();
        }
        
        KeyCanvas.currentKey = 999999;
      }
    }
  }
  
  @Override
  public final void restart(int action) {
    // Action 0 deals a new game. Any other action reloads the starting deal from the temp store
    // and counts another play.
    if (action == 0) {
      loadOrDeal(1, false);
    } else {
      loadOrDeal(0, true);
      MainCanvas.incrementSaveValue(13);
    }
  }
  
  /**
   * Restores the cursor in whichever area is active; each call returns early when its area is not
   * the active one.
   */
  @Override
  public final void resume() {
    pointToColumn();
    pointToCell();
  }
  
  /**
   * Removes only the main store, keeping the temp store with the starting deal. Failures are
   * ignored.
   */
  @Override
  public final void deleteSave() {
    try {
      RecordStore.delete(storeName);
    } catch (Exception e) {}
  }
}
