/*
 * Runs a single-player card game on a Klondike-style board: it deals 52 cards into seven columns
 * and a stock, turns up one or three stock cards at a time into dealt cells, and collects cards by
 * suit onto four foundations. step() drives every frame: it advances card animations, commits
 * cards that have reached a foundation, lets checkWin play cards up automatically, and turns one
 * key or touch into a cursor move, a selection or a move. Each player move becomes a TreeNode
 * history entry, and the automatic plays that follow it are attached as children. Undo and redo
 * rerun the same move helpers with replaying set so nothing is recorded twice. The board is stored
 * in one record store by saveGame and read back field by field by loadGame; a second store keeps
 * the position as it was right after the deal.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Klondike-style board with seven columns, a stock, up to three dealt cards and four foundations.
 * Cards never change identity; only the containers holding them change. step() is the per-frame
 * step and paint() draws the frame.
 */
public final class SolitaireScreen extends GameScreen {

    /**
     * Name of the record store for the running game; saveGame writes it, loadGame reads it and
     * deleteSave removes it.
     */
    public static String storeName = "Solitaire2";
    // snapshot taken right after a deal, used to restart that deal
    private static String SAVE_SLOT_ALT = "Solitaire20";
    /**
     * Set to 52 by resetCounters and carried through the save record.
     */
    private int freeCellsMoves;
    /**
     * Longest run updateSelection lets onto a column; resetCounters sets it to 52, the size of the
     * deck.
     */
    private int maxStackMoves;
    /**
     * Rank that checkWin plays to the foundations on its own: 0 while any foundation is empty,
     * otherwise one above the lowest foundation top.
     */
    private int foundationRank;
    /**
     * 0 turns up one stock card per deal (cell 1) and 1 turns up to three (cells 1-3); loadGame
     * sets it from mode - 1.
     */
    private int gameType;
    /**
     * True while the selection holds more than one card; such a run can only go to a column, so
     * the cursor and taps keep away from the cells.
     */
    private boolean multiMove;
    /**
     * Number of dealt cards showing in cells 1-3. The playable one is freeCells[freeCellCount].
     * When a removal brings the count to 0, the stock is dealt again.
     */
    private int freeCellCount;
    /**
     * Row the cursor is on: true for the stock, dealt and foundation cells, false for the columns.
     */
    private boolean cursorOnCells;
    /**
     * Column 0-6 under the cursor while cursorOnCells is false.
     */
    private byte tableauCursor;
    /**
     * Cell 0-7 under the cursor while cursorOnCells is true.
     */
    private byte cellCursor;
    /**
     * True when the selection is a run in column selectedColumn, false when it is the card in cell
     * selectedColumn.
     */
    private boolean selectedFromStack;
    /**
     * Index in the selected column of the first selected card; the run goes from here to the end
     * of the column.
     */
    private byte selectedStart;
    private int selectedCount;
    /**
     * Vertical step between cards of one column, set by layoutColumns.
     */
    private int columnSpacing;
    /**
     * -1 when nothing is selected; otherwise a column index, or a cell index when
     * selectedFromStack is false.
     */
    private byte selectedColumn = -1;
    /**
     * History node that undo reverses next; null when there is nothing to undo.
     */
    private TreeNode undoMove = null;
    /**
     * History node that redo applies next; recordMove drops it when a new top-level move is made.
     */
    private TreeNode redoMove = null;
    /**
     * Set while CardSprite animations run. Most input is refused then, and step() does its settle
     * work on the first frame after the animations stop.
     */
    private boolean animating = false;
    private boolean won = false;
    /**
     * Cards in flight to a foundation. step() stores each in freeCells[slot + 4] only after every
     * animation ends, so during the flight the foundation still shows its old top.
     */
    private Vector collectedCards = new Vector();
    /**
     * Lets a press act only on its first frame; cleared on release.
     */
    private boolean swipeBlocked = false;
    /**
     * Set when a press near the bottom bar adjusted a selection, so that the matching release is
     * swallowed instead of reaching a bar button.
     */
    private boolean bottomTapPending = false;
    /**
     * Set when a press has already selected a column, so the release of the same tap does not send
     * the key that would cancel that selection.
     */
    private boolean skipColumnPress = false;
    /**
     * Cell counterpart of skipColumnPress.
     */
    private boolean skipCardPress = false;
    /**
     * Position of the card under the last press. While both values are above zero, paint() draws
     * the drag marker during a drag; a release sets them back to zero.
     */
    private int pressedCardX = 0;
    private int pressedCardY = 0;
    private GameImage freeCellSprite;
    private GameImage cardMarkerSprite;
    /**
     * All 52 cards, indexed by spriteId. The constructor fills it suit by suit, so index = suit *
     * 13 + rank; previousCard and the save format rely on this order.
     */
    private CardSprite[] cards;
    // slot 0 is the stock, 1-3 the dealt cards, 4-7 the foundations
    private CardSprite[] freeCells;
    /**
     * Face-down cards still to be dealt. Deals take cards from index 0, and collectFreeCells
     * appends returned cards at the end, so the stock cycles in order.
     */
    private Vector stock;
    /**
     * The seven columns. Element 0 is drawn highest on screen, and the last element is the
     * playable card.
     */
    private Vector[] tableau;
    /**
     * Horizontal pitch between columns: the card width plus the gap.
     */
    private int columnWidth;
    private int tableauLeft;
    private int tableauTop;
    private int cellTop;
    /**
     * Left edge of each of the eight cells; every cell shares cellTop.
     */
    private int[] cellX;
    /**
     * Per cell, whether the cursor scan may stop there. Dealt cards lying under the playable one
     * are kept false.
     */
    private boolean[] cellEnabled;

    /**
     * Returns the card that shows on card's foundation once card leaves it, or null for an ace
     * (offset 0). Because cards is ordered by suit and then rank, spriteId - 1 is the same suit
     * one rank lower. That card is turned face up and moved to card's position so it shows at
     * once. The undo paths call this before sending card back to a column or cell.
     */
    private CardSprite previousCard(CardSprite card) {
        CardSprite previous;
        if (card.offset == 0) {
            previous = null;
        } else {
            previous = this.cards[card.spriteId - 1];
            previous.faceUp = true;
            previous.currentX = card.currentX;
            previous.currentY = card.currentY;
        }

        return previous;
    }

    /**
     * Adds a history node. A top-level move is inserted after undoMove, becomes the new undoMove
     * and clears the redo chain. A nested move becomes a child of undoMove and leaves both
     * pointers alone, so undoing the parent also reverses it. Kind 0 is a run between columns, 2 a
     * cell card to a column, 4 a column card to a foundation, 5 a cell card to a foundation and 7
     * a deal. typeA, typeB and typeC hold the target, the source and a count or suit, as each kind
     * needs.
     */
    private void recordMove(int kind, byte toPile, byte fromPile, byte count, boolean nested) {
        TreeNode move;
        if (!nested) {
            move = TreeNode.insertAfter(this.undoMove);
        } else {
            move = TreeNode.addChild(this.undoMove);
        }

        move.typeA = toPile;
        move.typeB = fromPile;
        move.typeC = count;
        move.id = kind;
        if (!nested) {
            this.undoMove = move;
            this.redoMove = null;
        }

    }

    /**
     * mode 0 restores a saved game, taken from the deal snapshot when fromDealSnapshot is set; any
     * other mode deals a fresh game of type mode - 1. Both paths end with the board laid out, the
     * cursor placed, a redraw requested and checkWin run, which may start automatic foundation
     * plays at once.
     */
    private void loadGame(int mode, boolean fromDealSnapshot) {
        MainCanvas.soundPlayer.stopAll();
        if (mode == 0) {

            // The columns are emptied first because the read loop below appends to them.
            for (int column = 0; column < 7; column++) {
                this.tableau[column].removeAllElements();
            }

            RecordStore store = null;
            DataInputStream input = null;
            ByteArrayInputStream bytes = null;
            try {
                store = RecordStore.openStore(!fromDealSnapshot ? storeName : SAVE_SLOT_ALT, false);
                // Only record 1 is used; saveGame adds or overwrites that record.
                bytes = new ByteArrayInputStream(store.loadRecord(1));
                input = new DataInputStream(bytes);
                // Fields are read in exactly the order saveGame writes them. Any change to one
                // method must be made to the other, or every later field is misread.
                this.gameType = input.readByte();
                this.multiMove = input.readBoolean();
                this.cursorOnCells = input.readBoolean();
                this.tableauCursor = input.readByte();
                this.cellCursor = input.readByte();
                this.selectedColumn = input.readByte();
                this.selectedStart = input.readByte();
                this.selectedCount = input.readInt();
                this.freeCellsMoves = input.readInt();
                this.maxStackMoves = input.readInt();
                this.foundationRank = input.readInt();
                this.selectedFromStack = input.readBoolean();
                this.freeCellCount = input.readInt();

                // Each cell is stored as a -1 byte when empty, or as a card index followed by
                // faceUp, highlighted and shifted. A restart from the deal snapshot drops the
                // highlighted mark on cells.
                for (int slot = 0; slot < 8; ++slot) {
                    byte cardIndex = input.readByte();
                    if (cardIndex == -1) {
                        this.freeCells[slot] = null;
                    } else {
                        this.freeCells[slot] = this.cards[cardIndex];
                        this.freeCells[slot].setPosition(this.cellX[slot], this.cellTop);
                        this.freeCells[slot].faceUp = input.readBoolean();
                        this.freeCells[slot].highlighted = input.readBoolean();
                        if (fromDealSnapshot) {
                            this.freeCells[slot].highlighted = false;
                        }

                        this.freeCells[slot].shifted = input.readBoolean();
                    }
                }

                this.stock.removeAllElements();
                byte stockSize = input.readByte();

                // The stock follows as a count byte and then, for each card, its index and three
                // flags.
                for (int index = 0; index < stockSize; index++) {
                    byte cardIndex = input.readByte();
                    this.stock.addElement(this.cards[cardIndex]);
                    this.cards[cardIndex].faceUp = input.readBoolean();
                    this.cards[cardIndex].highlighted = input.readBoolean();
                    this.cards[cardIndex].shifted = input.readBoolean();
                }

                for (int slot = 0; slot < 8; ++slot) {
                    this.cellEnabled[slot] = input.readBoolean();
                }

                // Each column is a count byte followed by its cards in order, from the top of the
                // column down.
                for (int column = 0; column < 7; column++) {
                    Vector pile = this.tableau[column];
                    byte pileSize = input.readByte();

                    for (int index = 0; index < pileSize; index++) {
                        byte cardIndex = input.readByte();
                        pile.addElement(this.cards[cardIndex]);
                        this.cards[cardIndex].faceUp = input.readBoolean();
                        this.cards[cardIndex].highlighted = input.readBoolean();
                        this.cards[cardIndex].shifted = input.readBoolean();
                    }
                }

                // The history is last. readTree returns the undo node in [0] and the redo node in
                // [1].
                TreeNode[] history = TreeNode.readTree(input);
                this.undoMove = history[0];
                this.redoMove = history[1];

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (store != null) {
                    try {
                        store.close();
                        if (input != null) {
                            input.close();
                        }
                        if (bytes != null) {
                            bytes.close();
                        }
                    } catch (Exception ignored) {
                    }
                }

                System.gc();
            }

            // The record holds no coordinates, so face-down stock cards are put back on the stock
            // position here; layoutColumns below places the column cards.
            byte stockCount = (byte) this.stock.size();
            for (int index = 0; index < stockCount; index++) {
                CardSprite card = (CardSprite) this.stock.elementAt(index);
                if (!card.faceUp) {
                    card.setPosition(this.cellX[0], this.cellTop);
                }

            }

            this.layoutColumns();
            // handleKey moves the cursor only when it starts from the other row, so the saved row
            // is flipped first. With cursorOnCells saved as true, it is set false and handleKey(0)
            // moves the cursor up onto the cells; otherwise handleKey(1) brings it down onto the
            // columns.
            if (this.cursorOnCells) {
                this.cursorOnCells = false;
                this.handleKey(0);
            } else {
                this.cursorOnCells = true;
                this.handleKey(1);
            }
        } else {
            // A new deal wipes the history, empties every cell, the stock and the columns, enables
            // every cell and resets all 52 cards.
            this.undoMove = null;
            this.redoMove = null;
            TreeNode.resetCounters();

            for (int slot = 0; slot < 8; ++slot) {
                this.freeCells[slot] = null;
                this.cellEnabled[slot] = true;
            }

            this.multiMove = false;
            this.stock.removeAllElements();

            for (int column = 0; column < 7; column++) {
                this.tableau[column].removeAllElements();
            }

            for (int index = 0; index < 52; index++) {
                this.cards[index].resetState();
                this.cards[index].shifted = false;
            }

            System.gc();

            // "highlighted" marks cards already dealt while shuffling
            int dealt = 0;

            // Column c gets c + 1 cards, 28 in all. Each pick is random. When the card is already
            // taken, the next free index is used, and the search starts again from 0 if it reaches
            // 52, so every pick yields a free card. For example, with cards 10 and 11 taken, a
            // roll of 10 gives card 12.
            for (int column = 0; column < 7; column++) {
                for (int row = 0; row <= column; row++) {
                    int pick = (byte) GameApp.randomInRange(0, 51);
                    if (this.cards[pick].highlighted) {
                        while (pick < 52 && this.cards[pick].highlighted) {
                            ++pick;
                        }

                        if (pick == 52) {
                            for (pick = 0; pick < 52 && this.cards[pick].highlighted; pick++) {
                            }
                        }
                    }

                    this.tableau[column].addElement(this.cards[pick]);
                    this.cards[pick].highlighted = true;
                    ++dealt;
                }
            }

            // The other 24 cards go face down onto the stock in random order, picked the same way.
            byte remaining = (byte) (52 - dealt);

            for (int index = 0; index < remaining; index++) {
                int pick = (byte) GameApp.randomInRange(0, 51);
                if (this.cards[pick].highlighted) {
                    while (pick < 52 && this.cards[pick].highlighted) {
                        ++pick;
                    }

                    if (pick == 52) {
                        for (pick = 0; pick < 52 && this.cards[pick].highlighted; pick++) {
                        }
                    }
                }

                this.cards[pick].faceUp = false;
                this.cards[pick].setPosition(this.cellX[0], this.cellTop);
                this.cards[pick].highlighted = true;
                this.stock.addElement(this.cards[pick]);
            }

            // The dealt marks are cleared because highlighted means blocked for the rest of the
            // game.
            for (int index = 0; index < 52; index++) {
                this.cards[index].highlighted = false;
            }

            this.gameType = mode - 1;
            // Turns up the first stock cards. Nothing is recorded, because no dealt cards are
            // returned to the stock.
            this.refillFreeCells();
            this.tableauCursor = 0;
            this.cellCursor = 0;
            this.selectedColumn = -1;
            this.layoutColumns();
            this.resetCounters();
            this.cursorOnCells = true;
            this.handleKey(1);
            // The deal snapshot is written first, with an empty history, so restart can replay
            // this exact deal; the normal save follows.
            this.saveGame(true);
            this.saveGame(false);
            if (this.gameType == 0) {
                MainCanvas.incrementSaveValue(24);
            } else {
                MainCanvas.incrementSaveValue(26);
            }
        }

        // A redraw is requested and checkWin runs, so any cards already playable go up at once.
        this.enabled = true;
        this.checkWin();
    }

    /**
     * Deals again. The dealt cards in cells 1-3 go face down to the end of the stock. Then one
     * card (gameType 0) or up to three (gameType 1) are turned up from the front of the stock into
     * the cells from 1 upward. A kind 7 move holding the number returned is recorded when that
     * number is above zero and replaying is false. The new cards fly out from the stock position
     * with delays 0, 1 and 2.
     */
    private void collectFreeCells(boolean replaying) {
        byte returned = 0;

        byte slot;
        for (slot = 1; slot < 4; slot++) {
            if (this.freeCells[slot] != null) {
                this.freeCells[slot].faceUp = false;
                this.freeCells[slot].setPosition(this.cellX[0], this.cellTop);
                this.stock.addElement(this.freeCells[slot]);
                this.freeCells[slot] = null;
                ++returned;
            }
        }

        if (returned > 0 && !replaying) {
            this.recordMove(7, (byte) -1, (byte) -1, returned, false);
        }

        if (!this.stock.isEmpty()) {
            byte limit;
            if (this.gameType == 0) {
                limit = 2;
            } else {
                limit = 4;
            }

            // limit is one past the last cell to fill: 2 fills cell 1 only and 4 fills cells 1-3.
            // Filling stops early when the stock runs out.
            for (slot = 1; slot < limit; slot++) {
                if (this.stock.isEmpty()) {
                    break;
                }

                this.freeCells[slot] = (CardSprite) this.stock.elementAt(0);
                this.stock.removeElementAt(0);
                this.freeCells[slot].setPosition(this.cellX[0], this.cellTop);
                this.freeCells[slot].moveToWithDelay(this.cellX[slot], this.cellTop, slot - 1);
                this.freeCells[slot].faceUp = true;
                this.freeCells[slot].highlighted = false;
                this.freeCells[slot].shifted = false;
                // Each card is first disabled so the cursor scan skips it; only the last one is
                // enabled below.
                this.cellEnabled[slot] = false;
            }

            // After the loop, slot is one past the last filled cell, so freeCellCount is the
            // number turned up. For example, gameType 1 with two stock cards fills cells 1 and 2,
            // leaves slot at 3 and sets the count to 2.
            this.freeCellCount = slot - 1;
            // The playable card gets highlighted, which moveCursor treats as unreachable, until
            // step() clears all highlights when the deal animation ends. It also gets cellEnabled,
            // so it can be reached after that.
            this.freeCells[this.freeCellCount].highlighted = true;
            this.cellEnabled[this.freeCellCount] = true;
            // If the cursor is on the cell row left of the new playable card, a leftward scan with
            // wrap moves it onto a cell the scan accepts.
            if (this.cursorOnCells && MainCanvas.cursorX < this.cellX[this.freeCellCount]) {
                this.moveCursor(2, false);
            }
        }

    }

    /**
     * Marks the selection and every place it may or may not go. With selecting true, shifted is
     * set on the selected cards and highlighted on each blocked target; with selecting false,
     * those marks are cleared. With the cursor on the cells the selection counts as one cell card;
     * otherwise it is the run from selectedStart to the end of the column. card is the first card
     * of the selection, the one that must fit onto a target.
     */
    private void updateSelection(boolean selecting, CardSprite card) {
        if (this.cursorOnCells) {
            this.selectedCount = 1;
        } else {
            // With nothing selected there is nothing to mark. cancelDrag and hide force
            // cursorOnCells true to get past this check and clear every highlight.
            if (this.selectedColumn < 0) {
                return;
            }

            Vector pile = this.tableau[this.selectedColumn];
            int size = pile.size();

            // For example, a column of 6 with selectedStart 3 gives a count of 3.
            this.selectedCount = size - this.selectedStart;

            for (int index = this.selectedStart; index < size; ++index) {
                CardSprite selected = (CardSprite) pile.elementAt(index);
                selected.shifted = selecting;
            }
        }

        boolean multi;
        if (selecting) {
            if (this.selectedCount > 1) {
                multi = true;
            } else {
                multi = false;
            }

            this.multiMove = this.selectedCount > 1;
        } else {
            this.multiMove = false;
            multi = false;
        }

        // Cell targets. An empty cell is enabled only for a single card. An occupied cell outside
        // the selection is blocked while selecting, unless it is a foundation (index 4-7) and the
        // selection is a single card of the same suit one rank above that foundation's top. When
        // not selecting, its mark is cleared.
        int index;
        for (index = 0; index < 8; index++) {
            if (this.freeCells[index] == null) {
                this.cellEnabled[index] = !multi;
            } else if (!this.freeCells[index].shifted) {
                boolean blocked;
                if (selecting && (!selecting || index >= 4)) {
                    blocked = this.selectedCount > 1 || card.slot != this.freeCells[index].slot || card.offset != this.freeCells[index].offset + 1;
                } else if (selecting) {
                    blocked = true;
                } else {
                    blocked = multi;
                }

                this.freeCells[index].highlighted = blocked;
            }
        }

        // Column targets. When the run comes from a column, that column is skipped. With
        // cursorOnCells, selectedColumn is a cell index, so every column counts. A column is
        // blocked when card cannot stack on its last card or the run is longer than maxStackMoves.
        for (index = 0; index < 7; index++) {
            Vector pile = this.tableau[index];
            if (pile.size() != 0 && (index != this.selectedColumn || this.cursorOnCells)) {
                CardSprite last = (CardSprite) pile.lastElement();
                boolean blocked = false;
                if (selecting) {
                    blocked = !isStackable(last, card) || this.selectedCount > this.maxStackMoves;
                }

                // The mark goes on each card from the end of the column up to the first face-down
                // card. layoutColumns turns every column card face up, so a laid-out column is
                // marked from end to start. The touch and cursor code read only the last card's
                // mark.
                for (int position = pile.size() - 1; position >= 0; --position) {
                    CardSprite pileCard = (CardSprite) pile.elementAt(position);
                    if (!pileCard.faceUp) {
                        break;
                    }

                    pileCard.highlighted = blocked;
                }
            }
        }
    }

    /**
     * True when upper may go onto lower. lower must be face up, the two suits must lie on opposite
     * sides of the split between slots 0-1 and 2-3, and lower's rank must be exactly one higher.
     * For example, offset 7 on slot 1 under offset 6 on slot 2 fits; offsets 7 and 6 both on slots
     * 0-1 do not, and neither do 7 and 5.
     */
    private static boolean isStackable(CardSprite lower, CardSprite upper) {
        return !lower.faceUp ? false : (lower.slot < 2 && upper.slot >= 2 || lower.slot >= 2 && upper.slot < 2) && lower.offset - upper.offset == 1;
    }

    /**
     * direction 2 scans toward lower indices and 3 toward higher ones, over cells or columns
     * depending on cursorOnCells. When nothing is found it restarts once from the far end;
     * wrapped prevents a second pass.
     */
    private void moveCursor(int direction, boolean wrapped) {
        boolean found = false;
        int index;
        Vector pile;
        switch (direction) {
            case 2:
                if (this.cursorOnCells) {
                    // The cell scan stops at freeCellCount, so dealt cards under the playable one
                    // are never reached. A cell must be occupied, enabled and not highlighted.
                    for (index = this.cellCursor - 1; index >= this.freeCellCount; --index) {
                        if (this.freeCells[index] != null && this.cellEnabled[index] && !this.freeCells[index].highlighted) {
                            found = true;
                            this.cellCursor = (byte) index;
                            MainCanvas.setCursor(this.cellX[index] + (ScreenLayout.cardWidth >> 1), this.cellTop + (ScreenLayout.cardHeight >> 1));
                            break;
                        }
                    }
                } else if (this.tableauCursor > 0) {
                    index = this.tableauCursor - 1;

                    while (index >= 0) {
                        pile = this.tableau[index];
                        if (pile.size() == 0) {
                            // An empty column is a target only for a king: the selected playable
                            // dealt card (offset 12 and shifted), or a selected run whose first
                            // card has offset 12.
                            if (this.freeCellCount > 0 && this.freeCells[this.freeCellCount].offset == 12 && this.freeCells[this.freeCellCount].shifted) {
                                found = true;
                                break;
                            }

                            if (this.selectedFromStack && this.selectedColumn != -1 && this.tableau[this.selectedColumn].size() > 0 && ((CardSprite) this.tableau[this.selectedColumn].elementAt(this.tableau[this.selectedColumn].size() - this.selectedCount)).offset == 12) {
                                found = true;
                                break;
                            }
                        } else if (!((CardSprite) pile.lastElement()).highlighted) {
                            found = true;
                            break;
                        }

                        --index;
                    }

                    if (found) {
                        this.tableauCursor = (byte) index;
                        this.updateCursor();
                    }
                }

                // On a miss, the index is reset to one past the far end (8 or 7) and one more pass
                // runs with wrapped set, so the whole row is covered once.
                if (!found && !wrapped) {
                    if (this.cursorOnCells) {
                        this.cellCursor = 8;
                    } else {
                        this.tableauCursor = 7;
                    }

                    this.moveCursor(2, true);
                }
                break;
            case 3:
                if (this.cursorOnCells) {
                    for (index = this.cellCursor + 1; index < 8; ++index) {
                        // Cells below freeCellCount are skipped here too, as in the leftward scan.
                        if (index >= this.freeCellCount && this.freeCells[index] != null && this.cellEnabled[index] && !this.freeCells[index].highlighted) {
                            found = true;
                            this.cellCursor = (byte) index;
                            MainCanvas.setCursor(this.cellX[index] + (ScreenLayout.cardWidth >> 1), this.cellTop + (ScreenLayout.cardHeight >> 1));
                            break;
                        }
                    }
                } else if (this.tableauCursor < 6) {
                    for (index = this.tableauCursor + 1; index < 7; ++index) {
                        pile = this.tableau[index];
                        if (pile.size() == 0) {
                            if (this.freeCellCount > 0 && this.freeCells[this.freeCellCount].offset == 12 && this.freeCells[this.freeCellCount].shifted) {
                                found = true;
                                break;
                            }

                            if (this.selectedFromStack && this.selectedColumn != -1 && this.tableau[this.selectedColumn].size() > 0 && ((CardSprite) this.tableau[this.selectedColumn].elementAt(this.tableau[this.selectedColumn].size() - this.selectedCount)).offset == 12) {
                                found = true;
                                break;
                            }
                        } else if (!((CardSprite) pile.lastElement()).highlighted) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        this.tableauCursor = (byte) index;
                        this.updateCursor();
                    }
                }

                // The rightward wrap starts from -1, so the second pass begins with cell or column
                // 0.
                if (!found && !wrapped) {
                    if (this.cursorOnCells) {
                        this.cellCursor = -1;
                    } else {
                        this.tableauCursor = -1;
                    }

                    this.moveCursor(3, true);
                }
                break;
        }

    }

    /**
     * Writes the whole board into record 1 of the normal store, or of the deal snapshot when
     * dealSnapshot is set. The layout must match loadGame: the header fields; eight cells, each as
     * -1 or a card index plus three flags; the stock as a count and its cards; eight cellEnabled
     * flags; seven columns; and then the history. Counts and indexes are single bytes, which hold
     * values up to 52.
     */
    private void saveGame(boolean dealSnapshot) {
        RecordStore store = null;
        DataOutputStream output = null;
        ByteArrayOutputStream bytes = null;

        try {
            store = RecordStore.openStore(!dealSnapshot ? storeName : SAVE_SLOT_ALT, true);
            bytes = new ByteArrayOutputStream();
            output = new DataOutputStream(bytes);
            output.writeByte(this.gameType);
            output.writeBoolean(this.multiMove);
            output.writeBoolean(this.cursorOnCells);
            output.writeByte(this.tableauCursor);
            output.writeByte(this.cellCursor);
            output.writeByte(this.selectedColumn);
            output.writeByte(this.selectedStart);
            output.writeInt(this.selectedCount);
            output.writeInt(this.freeCellsMoves);
            output.writeInt(this.maxStackMoves);
            output.writeInt(this.foundationRank);
            output.writeBoolean(this.selectedFromStack);
            output.writeInt(this.freeCellCount);

            for (int slot = 0; slot < 8; ++slot) {
                if (this.freeCells[slot] == null) {
                    output.writeByte(-1);
                } else {
                    output.writeByte(this.freeCells[slot].spriteId);
                    output.writeBoolean(this.freeCells[slot].faceUp);
                    output.writeBoolean(this.freeCells[slot].highlighted);
                    output.writeBoolean(this.freeCells[slot].shifted);
                }
            }

            int size = this.stock.size();
            output.writeByte(size);

            for (int index = 0; index < size; ++index) {
                CardSprite card = (CardSprite) this.stock.elementAt(index);
                output.writeByte((byte) card.spriteId);
                output.writeBoolean(card.faceUp);
                output.writeBoolean(card.highlighted);
                output.writeBoolean(card.shifted);
            }

            for (int slot = 0; slot < 8; ++slot) {
                output.writeBoolean(this.cellEnabled[slot]);
            }

            for (int column = 0; column < 7; column++) {
                Vector pile = this.tableau[column];
                int pileSize = pile.size();
                output.writeByte(pileSize);

                for (int index = 0; index < pileSize; ++index) {
                    CardSprite card = (CardSprite) pile.elementAt(index);
                    output.writeByte((byte) card.spriteId);
                    output.writeBoolean(card.faceUp);
                    output.writeBoolean(card.highlighted);
                    output.writeBoolean(card.shifted);
                }
            }

            TreeNode.writeTree(output, this.undoMove, this.redoMove);
            byte[] data = bytes.toByteArray();
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

        } catch (Exception e) {
            // a failed save is ignored
        } finally {
            if (store != null) {
                try {
                    store.close();
                    if (output != null) {
                        output.close();
                    }
                    if (bytes != null) {
                        bytes.close();
                    }
                } catch (Exception ignored) {
                }
            }

            System.gc();
        }
    }

    /**
     * Handles the action key while the cursor is on a cell: it picks up the playable dealt card,
     * drops the selection, or sends the selection to a foundation.
     */
    private void useSelection(boolean replaying) {
        // Empty target cell: the selection moves into it without being recorded. moveCursor never
        // stops on an empty cell; undo of kind 2 sets cellCursor to one directly and relies on
        // this branch to pull a column's last card back into its cell.
        if (this.freeCells[this.cellCursor] == null) {
            if (this.selectedColumn != -1) {
                if (this.selectedFromStack) {
                    Vector pile = this.tableau[this.selectedColumn];
                    CardSprite card = (CardSprite) pile.lastElement();
                    this.tableau[this.selectedColumn].removeElementAt(this.tableau[this.selectedColumn].size() - 1);
                    this.freeCells[this.cellCursor] = card;
                    card.moveTo(this.cellX[this.cellCursor], this.cellTop);
                    card.shifted = false;
                } else {
                    // Cell to cell: the card moves over and freeCellCount drops, which deals again
                    // when it reaches 0.
                    this.freeCells[this.selectedColumn].shifted = false;
                    this.freeCells[this.selectedColumn].moveTo(this.cellX[this.cellCursor], this.cellTop);
                    this.freeCells[this.cellCursor] = this.freeCells[this.selectedColumn];
                    this.freeCells[this.selectedColumn] = null;
                    --this.freeCellCount;
                    if (this.freeCellCount == 0) {
                        this.collectFreeCells(false);
                    } else {
                        this.freeCells[this.freeCellCount].highlighted = true;
                        this.cellEnabled[this.freeCellCount] = true;
                    }
                }

                this.enabled = true;
                this.selectedColumn = -1;
            }
        } else {
            // With nothing selected, only the playable dealt card can be picked up: cells past
            // freeCellCount are empty, and foundations (index above 3) are refused.
            if (this.selectedColumn == -1) {
                if (this.cellCursor > 3 || this.cellCursor < this.freeCellCount) {
                    return;
                }

                this.selectedColumn = this.cellCursor;
                this.freeCells[this.cellCursor].shifted = true;
                this.selectedFromStack = false;
                this.updateSelection(true, this.freeCells[this.cellCursor]);
            } else if (this.cellCursor == this.selectedColumn && !this.selectedFromStack) {
                this.freeCells[this.cellCursor].shifted = false;
                this.updateSelection(false, null);
                this.selectedColumn = -1;
            } else if (this.cellCursor > 3) {
                CardSprite card;
                if (this.selectedFromStack) {
                    Vector pile = this.tableau[this.selectedColumn];
                    card = (CardSprite) pile.lastElement();
                    if (!replaying) {
                        this.recordMove(4, (byte) -1, this.selectedColumn, (byte) card.slot, false);
                    }

                    this.tableau[this.selectedColumn].removeElementAt(this.tableau[this.selectedColumn].size() - 1);
                    card.moveTo(this.cellX[this.cellCursor], this.cellTop);
                    card.shifted = false;
                    this.collectedCards.addElement(card);
                } else {
                    if (!replaying) {
                        this.recordMove(5, (byte) -1, this.selectedColumn, (byte) this.freeCells[this.selectedColumn].slot, false);
                    }

                    this.freeCells[this.selectedColumn].shifted = false;
                    this.freeCells[this.selectedColumn].moveTo(this.cellX[this.cellCursor], this.cellTop);
                    this.collectedCards.addElement(this.freeCells[this.selectedColumn]);
                    this.freeCells[this.selectedColumn] = null;
                    // Removing the playable dealt card exposes the one below, which is marked and
                    // enabled; when none is left, the stock is dealt again.
                    --this.freeCellCount;
                    if (this.freeCellCount == 0) {
                        this.collectFreeCells(false);
                    } else {
                        this.freeCells[this.freeCellCount].highlighted = true;
                        this.cellEnabled[this.freeCellCount] = true;
                    }
                }

                this.selectedColumn = -1;
            }

            this.enabled = true;
        }
    }

    /**
     * Moves the cursor between rows. Key 0 goes from the columns up to the cells and key 1 from
     * the cells down to the columns; neither does anything when the cursor is already on the
     * target row. A run of several cards keeps the cursor on the columns, since cells cannot take
     * it. Returns true only for key 1, and only when the column under tableauCursor was usable as
     * it stood.
     */
    private boolean handleKey(int key) {
        switch (key) {
            case 0:
                if (!this.cursorOnCells && !this.multiMove) {
                    // With a column card selected, the foundations are tried first from the right,
                    // and the cursor takes the first one updateSelection did not block.
                    if (this.selectedColumn != -1 && this.selectedFromStack) {
                        this.cursorOnCells = false;

                        for (int slot = 7; slot > 3; --slot) {
                            if (this.freeCells[slot] != null && !this.freeCells[slot].highlighted) {
                                this.cursorOnCells = true;
                                this.cellCursor = (byte) slot;
                                MainCanvas.setCursor(this.cellX[this.cellCursor] + (ScreenLayout.cardWidth >> 1), this.cellTop + (ScreenLayout.cardHeight >> 1));
                                break;
                            }
                        }

                        if (this.cursorOnCells) {
                            break;
                        }
                    }

                    // Otherwise the cursor goes to the playable dealt card or, when none shows, to
                    // the rightmost cell found by one leftward pass from 8. If the cursor on
                    // screen did not move, nothing was found and the switch back to the columns is
                    // undone.
                    this.cursorOnCells = true;
                    if (this.freeCellCount > 0) {
                        this.cellCursor = (byte) this.freeCellCount;
                    } else {
                        int oldCursorX = MainCanvas.cursorX;
                        int oldCursorY = MainCanvas.cursorY;
                        byte oldCellCursor = this.cellCursor;
                        this.cellCursor = 8;
                        this.moveCursor(2, true);
                        if (oldCursorX == MainCanvas.cursorX && oldCursorY == MainCanvas.cursorY) {
                            this.cellCursor = oldCellCursor;
                            this.cursorOnCells = false;
                        }
                    }

                    if (this.cursorOnCells) {
                        MainCanvas.setCursor(this.cellX[this.cellCursor] + (ScreenLayout.cardWidth >> 1), this.cellTop + (ScreenLayout.cardHeight >> 1));
                        return false;
                    }
                }
                break;
            case 1:
                if (this.cursorOnCells) {
                    this.cursorOnCells = false;
                    boolean reachable;
                    // The column under tableauCursor is usable if it is non-empty and its last
                    // card is not blocked, or if it is empty while a king is selected.
                    if (this.tableau[this.tableauCursor].size() == 0) {
                        reachable = this.freeCellCount > 0 && this.freeCells[this.freeCellCount].offset == 12 && this.freeCells[this.freeCellCount].shifted;
                        if (this.selectedFromStack && this.selectedColumn != -1 && this.tableau[this.selectedColumn].size() > 0 && ((CardSprite) this.tableau[this.selectedColumn].elementAt(this.tableau[this.selectedColumn].size() - this.selectedCount)).offset == 12) {
                            reachable = true;
                        }
                    } else if (!((CardSprite) this.tableau[this.tableauCursor].lastElement()).highlighted) {
                        reachable = true;
                    } else {
                        reachable = false;
                    }

                    // Otherwise one rightward pass from -1 looks for the first usable column. If
                    // the cursor on screen did not move, the cursor stays on the cells.
                    if (!reachable) {
                        int oldCursorX = MainCanvas.cursorX;
                        int oldCursorY = MainCanvas.cursorY;
                        byte oldTableauCursor = this.tableauCursor;
                        this.tableauCursor = -1;
                        this.moveCursor(3, true);
                        if (oldCursorX == MainCanvas.cursorX && oldCursorY == MainCanvas.cursorY) {
                            this.tableauCursor = oldTableauCursor;
                            this.cursorOnCells = true;
                        }
                    } else {
                        this.updateCursor();
                    }

                    return reachable;
                }
        }

        return false;
    }

    /**
     * Grows or shrinks the selected run by one card at its start. direction 0 moves selectedStart
     * up only when that card stacks onto the current first card, so the run stays a valid
     * sequence; direction 1 drops the first card unless only the last card is left.
     * updateSelection then recomputes the targets for the new first card, and the cursor follows
     * the column. Callers make sure a column run is selected, since selectedColumn indexes tableau
     * here.
     */
    private void stepWithinStack(int direction) {
        Vector pile = this.tableau[this.selectedColumn];
        CardSprite current;
        CardSprite next;
        switch (direction) {
            case 0:
                if (this.selectedStart != 0) {
                    current = (CardSprite) pile.elementAt(this.selectedStart);
                    --this.selectedStart;
                    next = (CardSprite) pile.elementAt(this.selectedStart);
                    // For example, with selectedStart 3, a card 2 of offset 8 on slot 0 over a
                    // card 3 of offset 7 on slot 2 moves the start to 2; a card that does not fit
                    // restores 3.
                    if (isStackable(next, current)) {
                        this.updateSelection(true, next);
                        this.enabled = true;
                        this.tableauCursor = this.selectedColumn;
                        this.updateCursor();
                    } else {
                        ++this.selectedStart;
                    }
                }
                break;
            case 1:
                if (this.selectedStart != pile.size() - 1) {
                    current = (CardSprite) pile.elementAt(this.selectedStart);
                    current.shifted = false;
                    ++this.selectedStart;
                    next = (CardSprite) pile.elementAt(this.selectedStart);
                    this.updateSelection(true, next);
                    this.enabled = true;
                    this.tableauCursor = this.selectedColumn;
                    this.updateCursor();
                }
        }

    }

    /**
     * Handles the action key on the columns. Depending on the current selection it selects a run,
     * cancels it, or moves the selection into the column under tableauCursor. Undo and redo set up
     * the selection themselves and then call this with replaying true.
     */
    private void autoMoveSelection(boolean replaying) {
        Vector pile = this.tableau[this.tableauCursor];
        // No selection: select the longest stackable run that ends at the column's last card.
        if (this.selectedColumn == -1) {
            int size = pile.size();
            if (size == 0) {
                return;
            }

            CardSprite card = (CardSprite) pile.lastElement();
            if (size == 1) {
                card.shifted = true;
                this.selectedStart = 0;
            } else {
                // If the last card is the next card for its suit's foundation, only that card is
                // selected, so it can go straight up. In highScoreMode the full run is gathered
                // anyway.
                boolean foundationNext = false;
                if (this.freeCells[card.slot + 4] != null && this.freeCells[card.slot + 4].spriteId == card.spriteId - 1) {
                    size = pile.size() - 2;
                    foundationNext = true;
                }

                if (!foundationNext || MainCanvas.highScoreMode) {
                    size = pile.size() - 2;

                    // Walks upward while each card fits under the one after it. size stops on the
                    // first card that does not fit, or at -1, and the increment below turns it
                    // into the start of the run. For example, a 4-card column whose cards 1-3 step
                    // down alternately, with card 0 not fitting, gives selectedStart 1.
                    while (size >= 0) {
                        CardSprite below = (CardSprite) pile.elementAt(size);
                        if (!isStackable(below, card)) {
                            break;
                        }

                        --size;
                        card = below;
                    }
                }

                ++size;
                this.selectedStart = (byte) size;
            }

            this.selectedColumn = this.tableauCursor;
            this.selectedFromStack = true;
            this.updateSelection(true, card);
            // with touch, extend the selection down to the touched card
            if (MainCanvas.highScoreMode && pile.size() > 1) {
                CardSprite upper = (CardSprite) pile.elementAt(0);
                CardSprite lower = (CardSprite) pile.elementAt(1);
                int next = 2;

                // upper and lower walk down the column in pairs. While the touch Y is not between
                // their tops, a still-selected upper card is dropped from the run with
                // stepWithinStack(1). The walk stops at the touched card or at the end of the
                // column, so the run then begins at the touched card.
                while (TouchTracker2.curY < upper.currentY || TouchTracker2.curY > lower.currentY) {
                    if (upper.shifted) {
                        this.stepWithinStack(1);
                    }

                    upper = lower;
                    if (next >= pile.size()) {
                        break;
                    }

                    lower = (CardSprite) pile.elementAt(next);
                    ++next;
                }
            }

            this.enabled = true;
        } else if (this.selectedFromStack) {
            if (this.tableauCursor == this.selectedColumn) {
                this.updateSelection(false, null);
                this.selectedColumn = -1;
            } else {
                Vector source = this.tableau[this.selectedColumn];
                // Target for the first moved card: the column top, or half a card below the
                // current last card. step() re-lays out with columnSpacing once the animations
                // stop.
                int top = this.tableauTop;
                int left = this.tableauLeft + this.columnWidth * this.tableauCursor;
                if (pile.size() > 0) {
                    top = ((CardSprite) pile.lastElement()).currentY + (ScreenLayout.cardHeight >> 1);
                }

                if (!replaying) {
                    // The count is taken before the source shrinks; for example, a source of 7
                    // with selectedStart 4 records 3.
                    this.recordMove(0, this.tableauCursor, this.selectedColumn, (byte) (this.tableau[this.selectedColumn].size() - this.selectedStart), false);
                }

                int delay = 0;

                // Each card is appended to the target in order and starts its flight 3 later than
                // the card before it, half a card lower.
                for (int index = this.selectedStart; index < source.size(); ++index) {
                    CardSprite moved = (CardSprite) source.elementAt(index);
                    moved.shifted = false;
                    moved.moveToWithDelay(left, top, delay);
                    this.tableau[this.tableauCursor].addElement(moved);
                    top = (ScreenLayout.cardHeight >> 1) + top;
                    delay += 3;
                }

                // setSize cuts the moved cards off the source in one step.
                this.tableau[this.selectedColumn].setSize(this.selectedStart);
            }

            this.enabled = true;
        } else {
            if (!replaying) {
                this.recordMove(2, this.tableauCursor, this.selectedColumn, (byte) 1, false);
            }

            int top = this.tableauTop;
            int left = this.tableauLeft + this.columnWidth * this.tableauCursor;
            if (pile.size() > 0) {
                top = ((CardSprite) pile.lastElement()).currentY + (ScreenLayout.cardHeight >> 1);
            }

            CardSprite moved = this.freeCells[this.selectedColumn];
            moved.shifted = false;
            this.freeCells[this.selectedColumn] = null;
            pile.addElement(moved);
            moved.moveToWithDelay(left, top, 0);
            // Leaving a dealt cell exposes the card below it, or deals again when none is left.
            if (this.selectedColumn < 4) {
                --this.freeCellCount;
                if (this.freeCellCount == 0) {
                    this.collectFreeCells(false);
                } else {
                    this.freeCells[this.freeCellCount].highlighted = true;
                    this.cellEnabled[this.freeCellCount] = true;
                }
            } else {
                this.freeCells[this.selectedColumn] = this.cards[moved.spriteId - 1];
            }

            this.enabled = true;
        }
    }

    /**
     * Used when an empty column is touched. It puts the cursor next to column and runs one scan
     * toward it and past it, so the first stop is column itself if it is usable. For example, for
     * column 2 the scan starts from cursor 3 and tests 2, then 1, then 0. Returns whether the
     * cursor landed on column. When nothing is found, tableauCursor stays on the neighbour.
     */
    private boolean tryMoveToColumn(int column) {
        if (column < 3) {
            this.tableauCursor = (byte) (column + 1);
            this.moveCursor(2, true);
        } else {
            this.tableauCursor = (byte) (column - 1);
            this.moveCursor(3, true);
        }

        return this.tableauCursor == column;
    }

    /**
     * Reverses the move at undoMove and makes it the redo node. Its children, the automatic
     * foundation plays checkWin made after it, are undone first and in reverse order; then the
     * move itself is undone. Each kind restores the foundation top through previousCard, and
     * restores the front of the stock and freeCellCount as the move had changed them.
     */
    private void undo() {
        if (this.undoMove != null) {
            TreeNode move = this.undoMove;
            this.undoMove = this.undoMove.moveToSecondChain(this.redoMove);
            this.redoMove = move;
            if (move.children.length > 0) {
                for (int index = move.children.length - 1; index >= 0; --index) {
                    TreeNode child = move.children[index];
                    CardSprite card;
                    switch (child.id) {
                        case 4:
                            card = this.freeCells[child.typeC + 4];
                            this.freeCells[child.typeC + 4] = this.previousCard(card);
                            // A card returns to column typeB half a card below the column's last
                            // card, or to the top of the column when it is empty.
                            int top = this.tableauTop;
                            int left = this.tableauLeft + this.columnWidth * child.typeB;
                            if (this.tableau[child.typeB].size() > 0) {
                                CardSprite last = (CardSprite) this.tableau[child.typeB].lastElement();
                                top = last.currentY + (ScreenLayout.cardHeight >> 1);
                            }

                            card.moveTo(left, top);
                            this.tableau[child.typeB].addElement(card);
                            break;
                        case 5:
                            card = this.freeCells[child.typeC + 4];
                            this.freeCells[child.typeC + 4] = this.previousCard(card);
                            // In one-card deals, a card dealt after this one left its cell goes
                            // back to the front of the stock.
                            if (this.freeCells[child.typeB] != null && this.gameType == 0) {
                                this.freeCells[child.typeB].faceUp = false;
                                this.freeCells[child.typeB].setPosition(this.cellX[0], this.cellTop);
                                this.stock.insertElementAt(this.freeCells[child.typeB], 0);
                                card.faceUp = true;
                            }

                            // In three-card deals, a card taken from cell 1 emptied its deal and
                            // caused a new one, so the newer dealt cards in cells 3 to 1 first go
                            // back to the front of the stock and the count restarts at 0. The
                            // count then rises by one for the restored card. One-card deals always
                            // end with exactly one card showing.
                            if (this.gameType == 1) {
                                if (child.typeB == 1) {
                                    for (int slot = 3; slot > 0; --slot) {
                                        if (this.freeCells[slot] != null) {
                                            this.freeCells[slot].faceUp = false;
                                            this.freeCells[slot].setPosition(this.cellX[0], this.cellTop);
                                            this.stock.insertElementAt(this.freeCells[slot], 0);
                                            this.freeCells[slot] = null;
                                        }
                                    }

                                    this.freeCellCount = 0;
                                }

                                ++this.freeCellCount;
                            } else {
                                this.freeCellCount = 1;
                            }

                            card.setPosition(this.cellX[child.typeB], this.cellTop);
                            this.freeCells[child.typeB] = card;
                    }
                }
            }

            CardSprite card;
            int slot;
            switch (move.id) {
                case 0:
                    // A run moved from move.typeB to move.typeA: select it in the destination
                    // and move it back.
                    this.selectedFromStack = true;
                    this.tableauCursor = move.typeB;
                    this.selectedColumn = move.typeA;

                    // The destination's shifted marks are cleared, then selectedStart is set so
                    // the run covers the moved cards and autoMoveSelection carries them back; for
                    // example, a destination of 9 cards with count 3 gives selectedStart 6.
                    for (int index = 0; index < this.tableau[this.selectedColumn].size(); ++index) {
                        CardSprite pileCard = (CardSprite) this.tableau[this.selectedColumn].elementAt(index);
                        pileCard.shifted = false;
                    }

                    // The run is the last move.typeC cards of the destination.
                    this.selectedStart = (byte) (this.tableau[this.selectedColumn].size() - move.typeC);
                    this.autoMoveSelection(true);
                    break;
                // A card moved from cell move.typeB into column move.typeA: treat the column's
                // last card as selected and drop it back into the cell.
                case 2:
                    this.selectedFromStack = true;
                    this.cellCursor = move.typeB;
                    this.selectedColumn = move.typeA;

                    for (int index = 0; index < this.tableau[this.selectedColumn].size(); ++index) {
                        CardSprite pileCard = (CardSprite) this.tableau[this.selectedColumn].elementAt(index);
                        pileCard.shifted = false;
                    }

                    // Emptying the cell may have dealt a new card into it; return it to the stock
                    // front before the old one comes back as the one card showing.
                    if (this.gameType == 0) {
                        if (this.freeCells[this.cellCursor] != null) {
                            this.freeCells[this.cellCursor].faceUp = false;
                            this.freeCells[this.cellCursor].setPosition(this.cellX[0], this.cellTop);
                            this.stock.insertElementAt(this.freeCells[this.cellCursor], 0);
                            this.freeCells[this.cellCursor] = null;
                        }

                        // useSelection then finds the cell empty and moves the column's last card
                        // into it. The count is set to 1 because only one dealt card shows in this
                        // mode.
                        this.useSelection(true);
                        this.freeCellCount = 1;
                    } else {
                        // Three-card deals follow the same rule as kind 5: a card returning to
                        // cell 1 first sends the newer deal back to the stock.
                        if (this.cellCursor == 1) {
                            for (slot = 3; slot > 0; --slot) {
                                if (this.freeCells[slot] != null) {
                                    this.freeCells[slot].faceUp = false;
                                    this.freeCells[slot].moveTo(this.cellX[0], this.cellTop);
                                    this.stock.insertElementAt(this.freeCells[slot], 0);
                                    this.freeCells[slot] = null;
                                }
                            }

                            this.freeCellCount = 0;
                        }

                        this.useSelection(true);
                        ++this.freeCellCount;
                    }
                    break;
                // A foundation card goes back to the end of column typeB, placed as for the child
                // moves above.
                case 4:
                    card = this.freeCells[move.typeC + 4];
                    this.freeCells[move.typeC + 4] = this.previousCard(card);
                    int top = this.tableauTop;
                    int left = this.tableauLeft + this.columnWidth * move.typeB;
                    if (this.tableau[move.typeB].size() > 0) {
                        CardSprite last = (CardSprite) this.tableau[move.typeB].lastElement();
                        top = last.currentY + (ScreenLayout.cardHeight >> 1);
                    }

                    card.moveTo(left, top);
                    this.tableau[move.typeB].addElement(card);
                    break;
                // A foundation card goes back into dealt cell typeB, after removing any deal that
                // its leaving caused, as described for the child moves.
                case 5:
                    card = this.freeCells[move.typeC + 4];
                    this.freeCells[move.typeC + 4] = this.previousCard(card);
                    if (this.freeCells[move.typeB] != null && this.gameType == 0) {
                        this.freeCells[move.typeB].faceUp = false;
                        this.freeCells[move.typeB].setPosition(this.cellX[0], this.cellTop);
                        this.stock.insertElementAt(this.freeCells[move.typeB], 0);
                        this.freeCells[move.typeB] = null;
                    }

                    if (this.gameType == 1) {
                        if (move.typeB == 1) {
                            for (slot = 3; slot > 0; --slot) {
                                if (this.freeCells[slot] != null) {
                                    this.freeCells[slot].faceUp = false;
                                    this.freeCells[slot].moveTo(this.cellX[0], this.cellTop);
                                    this.stock.insertElementAt(this.freeCells[slot], 0);
                                    this.freeCells[slot] = null;
                                }
                            }

                            this.freeCellCount = 0;
                        }

                        ++this.freeCellCount;
                    } else {
                        this.freeCellCount = 1;
                    }

                    card.moveTo(this.cellX[move.typeB], this.cellTop);
                    this.freeCells[move.typeB] = card;
                    break;
                case 7:
                    // Undo of a deal. The dealt cards go back to the stock front, slot 1 first in
                    // the stock, so the next deal repeats them. Then the move.typeC cards
                    // collectFreeCells appended to the stock end return to slots count down to 1;
                    // with count 3 the last stock card goes to slot 3.
                    for (slot = 3; slot > 0; --slot) {
                        if (this.freeCells[slot] != null) {
                            this.freeCells[slot].faceUp = false;
                            this.freeCells[slot].setPosition(this.cellX[0], this.cellTop);
                            this.stock.insertElementAt(this.freeCells[slot], 0);
                            this.freeCells[slot] = null;
                        }
                    }

                    this.freeCellCount = 0;
                    // With an empty stock, no cards are brought back and nothing shows.
                    if (move.typeC > 0 && this.stock.size() > 0) {
                        byte count = move.typeC;
                        this.freeCellCount = count;
                        int placed = 0;
                        slot = count;

                        while (placed < count) {
                            card = (CardSprite) this.stock.lastElement();
                            card.setPosition(this.cellX[slot], this.cellTop);
                            this.stock.removeElement(card);
                            card.faceUp = true;
                            this.freeCells[slot] = card;
                            ++placed;
                            --slot;
                        }
                    }

                    this.enabled = true;
            }
        }

    }

    /**
     * Re-applies redoMove and makes it the undo node: first the move, then its children in their
     * original order. Nothing is recorded again, because each path either runs its helper with
     * replaying true or does not call recordMove, so the history keeps its shape.
     */
    private void redo() {
        if (this.redoMove != null) {
            TreeNode move = this.redoMove;
            this.redoMove = this.redoMove.moveToFirstChain(this.undoMove);
            this.undoMove = move;
            CardSprite card;
            switch (move.id) {
                case 0:
                    this.selectedFromStack = true;
                    this.selectedColumn = move.typeB;
                    this.tableauCursor = move.typeA;
                    // Redo kind 0 moves the run from move.typeB back to move.typeA; the run is
                    // the source's last move.typeC cards.
                    this.selectedStart = (byte) (this.tableau[this.selectedColumn].size() - move.typeC);
                    this.autoMoveSelection(true);
                    break;
                // A cell card goes back to a column. Setting selectedColumn to the cell makes
                // autoMoveSelection take its cell branch.
                case 2:
                    this.selectedFromStack = false;
                    this.selectedColumn = move.typeB;
                    this.tableauCursor = move.typeA;
                    this.autoMoveSelection(true);
                    break;
                // The column's last card flies to its suit's foundation; step() places it there
                // when the flight ends.
                case 4:
                    card = (CardSprite) this.tableau[move.typeB].lastElement();
                    this.tableau[move.typeB].removeElement(card);
                    card.moveTo(this.cellX[move.typeC + 4], this.cellTop);
                    this.collectedCards.addElement(card);
                    break;
                case 5:
                    // Before the playable dealt card leaves, the card below it is turned face up.
                    card = this.freeCells[move.typeB];
                    if (move.typeB > 1) {
                        this.freeCells[move.typeB - 1].faceUp = true;
                    }

                    card.moveTo(this.cellX[move.typeC + 4], this.cellTop);
                    this.collectedCards.addElement(card);
                    this.freeCells[move.typeB] = null;
                    // freeCellCount drops. While cards still show, the new playable one is marked
                    // and enabled; otherwise control falls into case 7 and deals again.
                    --this.freeCellCount;
                    if (this.freeCellCount != 0) {
                        this.freeCells[this.freeCellCount].highlighted = true;
                        this.cellEnabled[this.freeCellCount] = true;
                        break;
                    }
                    // falls through: no dealt card left, deal again
                case 7:
                    this.collectFreeCells(true);
            }

            // Children replay the automatic plays with the same rules as kinds 4 and 5, dealing
            // again without recording when the last dealt card leaves.
            if (move.children.length > 0) {
                for (int index = 0; index < move.children.length; ++index) {
                    TreeNode child = move.children[index];
                    switch (child.id) {
                        case 4:
                            Vector pile = this.tableau[child.typeB];
                            card = (CardSprite) pile.lastElement();
                            pile.removeElement(card);
                            card.moveTo(this.cellX[child.typeC + 4], this.cellTop);
                            this.collectedCards.addElement(card);
                            break;
                        case 5:
                            card = this.freeCells[child.typeB];
                            if (child.typeB > 1) {
                                this.freeCells[child.typeB - 1].faceUp = true;
                            }

                            card.moveTo(this.cellX[child.typeC + 4], this.cellTop);
                            this.collectedCards.addElement(card);
                            this.freeCells[child.typeB] = null;
                            --this.freeCellCount;
                            if (this.freeCellCount == 0) {
                                this.collectFreeCells(true);
                            } else {
                                this.freeCells[this.freeCellCount].highlighted = true;
                                this.cellEnabled[this.freeCellCount] = true;
                            }
                    }
                }
            }
        }

    }

    /**
     * Deals the first cards of a game through collectFreeCells.
     */
    private void refillFreeCells() {
        this.collectFreeCells(false);
    }

    /**
     * Puts every column card at its resting place and turns it face up. The spacing is the height
     * from tableauTop to layoutRect[3] divided by the longest column, kept between
     * ScreenLayout.minCardSpacing and maxCardSpacing. For example, 240 pixels over a column of 12
     * gives 20 before the clamp. When every column is empty, the maximum is used.
     */
    private void layoutColumns() {
        int longest = 0;

        for (int column = 0; column < 7; column++) {
            if (longest < this.tableau[column].size()) {
                longest = this.tableau[column].size();
            }
        }

        if (longest > 0) {
            this.columnSpacing = (MainCanvas.layoutRect[3] - this.tableauTop) / longest;
        } else {
            this.columnSpacing = ScreenLayout.maxCardSpacing;
        }

        if (this.columnSpacing > ScreenLayout.maxCardSpacing) {
            this.columnSpacing = ScreenLayout.maxCardSpacing;
        }

        if (this.columnSpacing < ScreenLayout.minCardSpacing) {
            this.columnSpacing = ScreenLayout.minCardSpacing;
        }

        // Columns sit columnWidth apart starting at tableauLeft; empty columns still advance the
        // position.
        int left = this.tableauLeft;

        for (int column = 0; column < 7; column++) {
            int size = this.tableau[column].size();
            if (size != 0) {
                Vector pile = this.tableau[column];
                int top = this.tableauTop;

                for (int index = 0; index < size; ++index) {
                    CardSprite card = (CardSprite) pile.elementAt(index);
                    card.setPosition(left, top);
                    card.faceUp = true;
                    top += this.columnSpacing;
                }
            }

            left += this.columnWidth;
        }

    }

    /**
     * Centres the on-screen cursor on the current column's last card, or on the top of the column
     * when it is empty; does nothing while the cursor is on the cells.
     */
    private void updateCursor() {
        if (!this.cursorOnCells) {
            if (this.tableau[this.tableauCursor].size() == 0) {
                MainCanvas.setCursor(this.tableauLeft + this.columnWidth * this.tableauCursor + (ScreenLayout.cardWidth >> 1), this.tableauTop + (ScreenLayout.cardHeight >> 1));
            } else {
                CardSprite last = (CardSprite) this.tableau[this.tableauCursor].lastElement();
                MainCanvas.setCursor(last.currentX + (ScreenLayout.cardWidth >> 1), last.currentY + (ScreenLayout.cardHeight >> 1));
            }
        }

    }

    /**
     * Cell-row counterpart of updateCursor: centres the cursor on the cell at cellCursor.
     */
    private void updateHoldCursor() {
        if (this.cursorOnCells) {
            MainCanvas.setCursor(this.cellX[this.cellCursor] + (ScreenLayout.cardWidth >> 1), this.cellTop + (ScreenLayout.cardHeight >> 1));
        }

    }

    /**
     * Drops any selection. It clears shifted on column cards and on cells 0-3, then clears the
     * highlights, and lays the board out again. Undo, redo and the deal key call it first, so they
     * start from a board with nothing selected.
     */
    private void cancelDrag() {

        CardSprite card;
        for (int column = 0; column < this.tableau.length; column++) {
            if (this.tableau[column].size() > 0) {
                for (int index = 0; index < this.tableau[column].size(); ++index) {
                    card = (CardSprite) this.tableau[column].elementAt(index);
                    if (card.shifted) {
                        card.shifted = false;
                    }
                }
            }
        }

        // Foundation cards are never picked up, so cells 4-7 carry no shifted mark to clear.
        for (int slot = 0; slot < 4; slot++) {
            card = this.freeCells[slot];
            if (card != null && card.shifted) {
                card.shifted = false;
            }
        }

        this.selectedColumn = -1;
        // cursorOnCells is forced true so updateSelection gets past its selectedColumn check and
        // clears every highlight; the real value is then restored.
        boolean onCells = this.cursorOnCells;
        this.cursorOnCells = true;
        this.updateSelection(false, null);
        this.cursorOnCells = onCells;
        this.layoutColumns();
        this.resetCounters();
        this.updateCursor();
    }

    /**
     * Called after undo and redo. Each dealt card that has another dealt card above it, in cell 2
     * or 3, loses its highlight and its cellEnabled, so only the top one stays reachable.
     */
    private void unlockFreeCells() {
        for (int slot = 2; slot < 4; slot++) {
            if (this.freeCells[slot] != null) {
                this.freeCells[slot - 1].highlighted = false;
                this.cellEnabled[slot - 1] = false;
            }
        }

    }

    /**
     * Both limits are set to 52, the size of the deck.
     */
    private void resetCounters() {
        this.freeCellsMoves = 52;
        this.maxStackMoves = 52;
    }

    // moves playable cards to the foundations; true once no card is left to play
    private boolean checkWin() {
        boolean cleared;
        // foundationRank is found as the first rank that some foundation top has not reached,
        // which is one above the lowest top. With tops 3, 5, 4 and 3 it becomes 4, and only cards
        // of rank 4 are played automatically. While any foundation is empty it is 0, and only aces
        // go up.
        if (this.freeCells[4] != null && this.freeCells[5] != null && this.freeCells[6] != null && this.freeCells[7] != null) {
            for (int rank = 1; rank <= 12; rank++) {
                if (this.freeCells[4].offset < rank || this.freeCells[5].offset < rank || this.freeCells[6].offset < rank || this.freeCells[7].offset < rank) {
                    this.foundationRank = rank;
                    break;
                }
            }
        } else {
            this.foundationRank = 0;
        }

        // At most one dealt card and one card per column go up per call. step() calls this again
        // after each animation, so chains continue.
        if (this.freeCellCount > 0 && this.freeCells[this.freeCellCount] != null) {
            // A playable dealt card of that rank flies to its suit's foundation. The move is
            // recorded as a child of the last player move, so undo reverses both together.
            if (this.freeCells[this.freeCellCount].offset == this.foundationRank) {
                this.freeCells[this.freeCellCount].moveTo(this.cellX[this.freeCells[this.freeCellCount].slot + 4], this.cellTop);
                this.collectedCards.addElement(this.freeCells[this.freeCellCount]);
                this.recordMove(5, (byte) -1, (byte) this.freeCellCount, (byte) this.freeCells[this.freeCellCount].slot, true);
                this.freeCells[this.freeCellCount] = null;
                --this.freeCellCount;
                if (this.freeCellCount == 0) {
                    this.collectFreeCells(false);
                    this.enabled = true;
                    cleared = false;
                } else {
                    this.freeCells[this.freeCellCount].highlighted = true;
                    this.cellEnabled[this.freeCellCount] = true;
                    cleared = false;
                }
            } else {
                cleared = false;
            }
        } else {
            cleared = true;
        }

        for (int column = 0; column < 7; column++) {
            if (this.tableau[column].size() > 0) {
                CardSprite last = (CardSprite) this.tableau[column].lastElement();
                // Each column's last card of that rank goes up the same way. Any column that is
                // still non-empty keeps cleared false.
                if (last.offset == this.foundationRank) {
                    last.moveTo(this.cellX[last.slot + 4], this.cellTop);
                    this.collectedCards.addElement(last);
                    this.tableau[column].removeElementAt(this.tableau[column].size() - 1);
                    this.recordMove(4, (byte) -1, (byte) column, (byte) last.slot, true);
                }

                cleared = false;
            }
        }

        // True only when no dealt card is showing and every column is empty; step() treats that as
        // a win.
        return cleared;
    }

    /**
     * Saves the game and drops the large references when the screen is left. For a won game the
     * save is deleted right afterwards, so there is nothing to resume.
     */
    @Override
    public final void save() {
        this.saveGame(false);

        for (int column = 0; column < 7; column++) {
            this.tableau[column].removeAllElements();
            this.tableau[column] = null;
        }

        this.tableau = null;
        this.freeCells = null;
        this.cellEnabled = null;
        this.cards = null;
        CardSprite.releaseImages();
        this.freeCellSprite = null;
        if (this.won) {
            this.deleteSave();
        }

        System.gc();
    }

    /**
     * key 0 resumes the saved game; any other key deals a new game of type key - 1.
     */
    @Override
    public final void start(int key) {
        this.loadGame(key, false);
    }

    @Override
    public final void paint(Graphics g) {
        // enabled is cleared here and set wherever the board changes, so the board image is
        // rebuilt only after a change or while a swipe is in progress.
        if (this.enabled || TouchTracker2.isDragging()) {
            this.enabled = false;
            Graphics buffer = MainCanvas.popupImage.getGraphics();
            buffer.drawImage(MainCanvas.backBuffer, 0, 0, 20);
            // Wide screens centre the title vertically in the top bar; smaller ones draw it at the
            // top edge.
            if (MainCanvas.screenWidth >= 480) {
                MainCanvas.font.drawString(buffer, this.title, MainCanvas.screenWidth >> 1, (MainCanvas.topBarHeight >> 1) - (MainCanvas.font.getHeight() >> 1), 17);
            } else {
                MainCanvas.font.drawString(buffer, this.title, MainCanvas.screenWidth >> 1, 0, 17);
            }

            int top = this.cellTop;
            // A single card back stands for the whole stock while it has cards.
            if (!this.stock.isEmpty()) {
                CardSprite.drawCardBack(buffer, this.cellX[0], this.cellTop);
            }

            int slot;
            // Cards still animating are left out of these loops, and CardSprite.drawAll is called
            // after them.
            for (slot = 1; slot < 4; slot++) {
                if (this.freeCells[slot] != null && (this.freeCells[slot] == null || !this.freeCells[slot].isAnimating())) {
                    this.freeCells[slot].draw(buffer);
                }
            }

            // An empty foundation, or one whose card is still in flight, shows a piece of
            // freeCellSprite one card wide. Cell slot takes the piece at slot - 2 card widths, so
            // slot 4 shifts the image two card widths left. The clip limits drawing to that piece
            // and is then reset.
            for (slot = 4; slot < 8; slot++) {
                if (this.freeCells[slot] == null || this.freeCells[slot].isAnimating()) {
                    buffer.setClip(this.cellX[slot], top, ScreenLayout.cardWidth, ScreenLayout.cardHeight);
                    buffer.drawImage(this.freeCellSprite, this.cellX[slot] - ScreenLayout.cardWidth * (slot + 2 - 4), top, 20);
                    buffer.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                } else {
                    this.freeCells[slot].draw(buffer);
                }
            }

            for (int column = 0; column < 7; column++) {
                int size = this.tableau[column].size();
                if (size != 0) {
                    Vector pile = this.tableau[column];

                    for (int index = 0; index < size; ++index) {
                        CardSprite card = (CardSprite) pile.elementAt(index);
                        if (!card.isAnimating()) {
                            card.draw(buffer);
                        }
                    }
                }
            }

            CardSprite.drawAll(buffer);
            // While a drag that started on a card is in progress, the marker follows the touch
            // point and enabled stays set, so the next frame redraws.
            if (TouchTracker2.isDragging() && this.pressedCardX > 0 && this.pressedCardY > 0) {
                buffer.drawImage(this.cardMarkerSprite, TouchTracker2.curX, TouchTracker2.curY, 3);
                this.enabled = true;
            }

        }

        g.drawImage(MainCanvas.popupImage, 0, 0, 20);
        // Key devices get the cursor and the menu soft key. Touch devices get the touch buttons,
        // and the cursor only when extraOption and touchDirty are both set.
        if (!this.parent.touchUi) {
            MainCanvas.drawCursor(g);
            this.parent.drawFormSoftKeys(g, MainCanvas.getText("MENU"), null);
        } else {
            this.parent.drawTouchButtons(g);
            if (MainCanvas.extraOption && MainCanvas.touchDirty) {
                MainCanvas.drawCursor(g);
            }
        }

    }

    /**
     * Turns touches into the same actions as keys. A press acts once, on its first frame, and may
     * select straight away; a release confirms or moves the selection by setting the cursor and
     * feeding key 53 to the parent. Columns are hit-tested before cells, and while cards animate
     * every touch is refused.
     */
    @Override
    public final boolean handlePointer(int x, int y) {
        if (super.handlePointer(x, y)) {
            return true;
        } else {
            int margin;
            Vector pile;
            int cellsTop;
            if (TouchTracker2.isReleasing()) {
                // The release that follows a press near the bar which adjusted the selection is
                // swallowed.
                if (this.bottomTapPending) {
                    this.bottomTapPending = false;
                    this.swipeBlocked = false;
                    return false;
                }

                // touch bar along the bottom: menu, options, undo, redo
                if (TouchTracker2.curY >= MainCanvas.screenHeight - this.parent.getBarHeight()) {
                    // The bar is split into quarters. Undo and redo cancel any selection first and
                    // lock the lower dealt cards afterwards, as the key path does.
                    int quarter = MainCanvas.screenWidth >> 2;
                    int half = MainCanvas.screenWidth >> 1;
                    this.swipeBlocked = false;
                    if (TouchTracker2.curX <= quarter) {
                        if (this.animating) {
                            return false;
                        }

                        this.parent.showPauseMenu();
                        return true;
                    }

                    if (TouchTracker2.curX <= half) {
                        if (this.animating) {
                            return false;
                        }

                        this.parent.showGameHelp(this.gameIndex);
                        return true;
                    }

                    if (TouchTracker2.curX <= quarter + half) {
                        if (this.animating) {
                            return false;
                        }

                        this.cancelDrag();
                        this.undo();
                        this.unlockFreeCells();
                        return true;
                    }

                    if (this.animating) {
                        return false;
                    }

                    this.cancelDrag();
                    this.redo();
                    this.unlockFreeCells();
                    return true;
                }

                // Release: first hit-test columns, then cells. A hit feeds key 53 to the parent
                // as if pressed, so the move runs through step()'s key handling.
                this.pressedCardX = 0;
                this.pressedCardY = 0;
                this.swipeBlocked = false;
                if (this.animating) {
                    return false;
                }

                // margin is half the gap between columns, so each column claims half the gap on
                // either side and a touch in a gap always hits one column.
                margin = (this.columnWidth - ScreenLayout.cardWidth) / 2;

                for (int column = 0; column < 7; column++) {
                    pile = this.tableau[column];
                    if (pile.size() == 0) {
                        // An empty column needs the cursor scan to accept it, or the cursor must
                        // be on the cells with a playable dealt king showing.
                        if (x >= this.tableauLeft + this.columnWidth * column - margin && x <= this.tableauLeft + this.columnWidth * column + ScreenLayout.cardWidth + margin && y >= this.tableauTop) {
                            if (!this.tryMoveToColumn(column) && (!this.cursorOnCells || this.freeCellCount <= 0 || this.freeCells[this.freeCellCount].offset != 12)) {
                                return false;
                            }

                            // Key 53 is sent only when a selection exists elsewhere, or when this
                            // index equals selectedColumn while the cursor is on the cells. A
                            // release on an empty column with nothing selected does nothing.
                            if (this.selectedColumn >= 0 && column != this.selectedColumn || column == this.selectedColumn && this.cursorOnCells) {
                                this.cursorOnCells = false;
                                this.tableauCursor = (byte) column;
                                this.parent.onKey(53);
                            }

                            return true;
                        }
                    } else {
                        CardSprite card = (CardSprite) pile.lastElement();
                        // A column is hit across its width plus the margin. Vertically, only its
                        // last card counts, or in highScoreMode everything from tableauTop down to
                        // the bottom of the last card.
                        if (x >= card.currentX - margin && x < card.currentX + ScreenLayout.cardWidth + margin) {
                            int top = this.tableauTop;
                            if (!MainCanvas.highScoreMode) {
                                top = card.currentY;
                            }

                            if (y < top || y > card.currentY + ScreenLayout.cardHeight) {
                                // A release that misses the selected column's hit area clears its
                                // press guard.
                                if (column == this.selectedColumn) {
                                    this.skipColumnPress = false;
                                }
                                continue;
                            }

                            // On an unblocked last card, the release sends key 53 in three cases:
                            // to move a selection here from another column; to cancel a selection
                            // made by an earlier tap rather than by this tap's press; or when this
                            // index equals selectedColumn while the cursor is on the cells.
                            if (!card.highlighted) {
                                if (this.selectedColumn >= 0 && column != this.selectedColumn || column == this.selectedColumn && card.shifted && !this.skipColumnPress || column == this.selectedColumn && this.cursorOnCells) {
                                    this.cursorOnCells = false;
                                    this.tableauCursor = (byte) column;
                                    this.parent.onKey(53);
                                }

                                this.skipColumnPress = false;
                                return true;
                            }

                            // A release on a blocked column is not consumed.
                            this.skipColumnPress = false;
                            return false;
                        }

                        if (column == this.selectedColumn) {
                            this.skipColumnPress = false;
                        }
                    }
                }

                cellsTop = this.cellTop;
                // A run of several cards cannot go to a cell, so releases on cells are ignored.
                if (this.multiMove) {
                    return false;
                }

                // An empty stock or foundation slot takes the release without any action.
                for (int slot = 0; slot < 8; slot++) {
                    if (this.freeCells[slot] == null) {
                        if (x >= this.cellX[slot] && x <= this.cellX[slot] + ScreenLayout.cardWidth && y >= cellsTop && y <= ScreenLayout.cardHeight + cellsTop) {
                            if (slot >= 4) {
                                return true;
                            }

                            if (slot == 0) {
                                return true;
                            }
                        }
                    } else {
                        CardSprite card = this.freeCells[slot];
                        if (x >= this.cellX[slot] && x <= this.cellX[slot] + ScreenLayout.cardWidth && y >= cellsTop && y <= ScreenLayout.cardHeight + cellsTop) {
                            if (!card.highlighted) {
                                // Only the playable dealt card and the foundations (slots from
                                // freeCellCount up) respond. The release sends key 53 in the same
                                // three cases as for columns, except that the last one requires
                                // the cursor to be off the cells.
                                if (slot >= this.freeCellCount) {
                                    if (this.selectedColumn >= 0 && slot != this.selectedColumn || slot == this.selectedColumn && card.shifted && !this.skipCardPress || slot == this.selectedColumn && !this.cursorOnCells) {
                                        this.cursorOnCells = true;
                                        this.cellCursor = (byte) slot;
                                        this.parent.onKey(53);
                                    }

                                    this.skipCardPress = false;
                                    return true;
                                }
                            } else if (slot >= this.freeCellCount) {
                                this.skipCardPress = false;
                                return false;
                            }
                        } else if (slot == this.selectedColumn) {
                            this.skipCardPress = false;
                        }
                    }
                }
            } else if (TouchTracker2.isPressing()) {
                // The first frame of a press sets swipeBlocked, which stays set until release, so
                // the lines below run once per press.
                if (this.swipeBlocked) {
                    return false;
                }

                this.swipeBlocked = true;
                this.skipCardPress = false;
                if (this.animating) {
                    return false;
                }

                margin = (this.columnWidth - ScreenLayout.cardWidth) / 2;

                for (int column = 0; column < 7; column++) {
                    pile = this.tableau[column];
                    if (pile.size() == 0) {
                        // On an empty column, key 53 is sent when nothing is selected or this
                        // index equals selectedColumn; a move from somewhere else waits for the
                        // release.
                        if (x >= this.tableauLeft + this.columnWidth * column - margin && x <= this.tableauLeft + this.columnWidth * column + ScreenLayout.cardWidth + margin && y >= this.tableauTop) {
                            if (!this.tryMoveToColumn(column) && (!this.cursorOnCells || this.freeCellCount <= 0 || this.freeCells[this.freeCellCount].offset != 12)) {
                                return false;
                            }

                            if (this.selectedColumn == -1 || column == this.selectedColumn) {
                                this.cursorOnCells = false;
                                this.tableauCursor = (byte) column;
                                this.parent.onKey(53);
                            }

                            return true;
                        }
                    } else {
                        CardSprite card = (CardSprite) pile.lastElement();
                        if (x >= card.currentX - margin && x < card.currentX + ScreenLayout.cardWidth + margin) {
                            int top = this.tableauTop;
                            if (!MainCanvas.highScoreMode) {
                                top = card.currentY;
                            }

                            // A press inside the column but off its last card adjusts a selected
                            // run: below the last card it drops the run's first card, and above it
                            // adds one. Presses up in the cell row count only while tableauCursor
                            // is below 3.
                            if (y < top || y > card.currentY + ScreenLayout.cardHeight) {
                                if (card.shifted) {
                                    if (y > this.cellTop + ScreenLayout.cardHeight || this.tableauCursor < 3) {
                                        if (y > card.currentY) {
                                            this.stepWithinStack(1);
                                        } else {
                                            this.stepWithinStack(0);
                                        }
                                    }

                                    // If the press lies on the bar and the column reaches within
                                    // three card heights of it, the coming release is marked to be
                                    // swallowed.
                                    if (TouchTracker2.curY >= MainCanvas.screenHeight - this.parent.getBarHeight() && card.currentY + ScreenLayout.cardHeight * 3 >= MainCanvas.screenHeight - this.parent.getBarHeight()) {
                                        this.bottomTapPending = true;
                                    }
                                }
                                continue;
                            }

                            if (!card.highlighted) {
                                // The press selects at once when nothing else is selected.
                                // skipColumnPress keeps the release from cancelling it.
                                if ((this.selectedColumn == -1 || column == this.selectedColumn) && !card.shifted) {
                                    this.cursorOnCells = false;
                                    this.tableauCursor = (byte) column;
                                    this.parent.onKey(53);
                                    this.skipColumnPress = true;
                                }

                                // The pressed card is remembered so paint() draws the drag marker.
                                this.pressedCardX = card.currentX;
                                this.pressedCardY = card.currentY;
                                return true;
                            }

                            if (card.shifted) {
                                this.pressedCardX = card.currentX;
                                this.pressedCardY = card.currentY;
                            }

                            return false;
                        }
                    }
                }

                cellsTop = this.cellTop;
                if (this.multiMove) {
                    return false;
                }

                for (int slot = 0; slot < 8; slot++) {
                    if (this.freeCells[slot] == null) {
                        if (x >= this.cellX[slot] && x <= this.cellX[slot] + ScreenLayout.cardWidth && y >= cellsTop && y <= ScreenLayout.cardHeight + cellsTop) {
                            if (slot >= 4) {
                                return true;
                            }

                            // A press on the empty stock slot feeds key 48 to the parent.
                            if (slot == 0) {
                                this.parent.onKey(48);
                                return true;
                            }
                        }
                    } else {
                        CardSprite card = this.freeCells[slot];
                        if (x >= this.cellX[slot] && x <= this.cellX[slot] + ScreenLayout.cardWidth && y >= cellsTop && y <= ScreenLayout.cardHeight + cellsTop) {
                            // Presses on foundation cards are consumed.
                            if (slot >= 4) {
                                return true;
                            }

                            if (!card.highlighted) {
                                if (slot >= this.freeCellCount) {
                                    // The playable dealt card is selected at once when nothing, or
                                    // this cell, is selected and the card is not already selected;
                                    // skipCardPress keeps the release from undoing that selection.
                                    if ((this.selectedColumn == -1 || slot == this.selectedColumn) && !card.shifted) {
                                        this.cursorOnCells = true;
                                        this.cellCursor = (byte) slot;
                                        this.parent.onKey(53);
                                        this.skipCardPress = true;
                                    }

                                    this.pressedCardX = card.currentX;
                                    this.pressedCardY = card.currentY;
                                    return true;
                                }
                            } else if (slot >= this.freeCellCount) {
                                this.pressedCardX = card.currentX;
                                this.pressedCardY = card.currentY;
                                return false;
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Per-frame driver, halted while SoundManager.paused is set. While any card moves, it only
     * sets animating and requests a redraw. On the first frame with no movement it commits
     * foundation arrivals, runs checkWin, clears the selection and highlights and lays the board
     * out again. checkWin may start new flights, which keeps animating set and repeats the cycle
     * until nothing more goes up. Then one key, mapped by translateKey, is handled, and currentKey
     * is reset to 999999, the value the code uses for no key.
     */
    @Override
    public final void step() {
        if (!SoundManager.paused) {
            boolean firstInput;
            if (CardSprite.stepAllAnimations()) {
                this.animating = true;
                this.enabled = true;
            } else if (this.animating) {
                // Only now do the collected cards become the foundation tops, so checkWin sees
                // their ranks.
                if (this.collectedCards.size() > 0) {
                    for (int index = 0; index < this.collectedCards.size(); ++index) {
                        CardSprite card = (CardSprite) this.collectedCards.elementAt(index);
                        this.freeCells[card.slot + 4] = card;
                    }

                    this.collectedCards.removeAllElements();
                }

                // An empty board wins: the save is removed, and the win message follows on a later
                // frame once animating is clear.
                if (this.checkWin()) {
                    this.deleteSave();
                    this.won = true;
                    this.enabled = true;
                    this.animating = false;
                    return;
                }

                this.selectedColumn = -1;
                boolean onCells = this.cursorOnCells;
                this.cursorOnCells = true;
                this.updateSelection(false, null);
                this.cursorOnCells = onCells;
                this.layoutColumns();
                this.resetCounters();
                this.updateCursor();
                // stepAllAnimations also advances the animations. A true result means checkWin has
                // just started more flights, so animating stays set.
                if (!CardSprite.stepAllAnimations()) {
                    this.animating = false;
                }

                this.enabled = true;
            }

            // A won game drops its history.
            if (this.won) {
                this.undoMove = null;
                this.redoMove = null;
                TreeNode.resetCounters();
            }

            if (this.won && !this.animating) {
                MainCanvas.soundPlayer.playSound(13, 1);
                this.parent.openVectorMenu(8, null, MainCanvas.font.wrap(MainCanvas.getText("WIN_MSG"), MainCanvas.layoutRect[4]), new String[]{MainCanvas.getText("OK")});
                if (this.gameType == 0) {
                    MainCanvas.incrementSaveValue(25);
                } else {
                    MainCanvas.incrementSaveValue(27);
                }
            } else {
                // firstInput records whether touchDirty was clear before this frame's key set it.
                if (!MainCanvas.touchDirty) {
                    firstInput = true;
                } else {
                    firstInput = false;
                }

                if (KeyCanvas.currentKey != 999999) {
                    MainCanvas.touchDirty = true;
                }

                // Touch input is polled every frame at the tracker's current position.
                if (this.parent.touchUi) {
                    this.handlePointer(TouchTracker2.curX, TouchTracker2.curY);
                }

                switch (this.parent.translateKey(KeyCanvas.currentKey)) {
                    case 0:
                        // Undo and redo cancel the selection first and lock the lower dealt cards
                        // afterwards, like the touch bar.
                        if (!this.animating) {
                            this.cancelDrag();
                            this.undo();
                            this.unlockFreeCells();
                        }
                        break;
                    case 1:
                        if (!this.animating) {
                            this.cancelDrag();
                            this.redo();
                            this.unlockFreeCells();
                        }
                        break;
                    case 2:
                        if (!this.animating) {
                            // With extraOption and touch on, the first key after the lock only
                            // brings the cursor back on screen; later keys act.
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            this.handleKey(0);
                        }
                        break;
                    case 3:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            this.handleKey(1);
                        }
                        break;
                    case 4:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            this.moveCursor(2, false);
                        }
                        break;
                    case 5:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            this.moveCursor(3, false);
                        }
                        break;
                    case 6:
                    case 7:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            // These keys grow the selected run and act only while a column run is
                            // selected.
                            if (!this.cursorOnCells && this.selectedColumn >= 0) {
                                this.stepWithinStack(0);
                            }
                        }
                        break;
                    case 8:
                    case 9:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            // These keys shrink the selected run, under the same condition.
                            if (!this.cursorOnCells && this.selectedColumn >= 0) {
                                this.stepWithinStack(1);
                            }
                        }
                        break;
                    case 10:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                this.updateCursor();
                                this.updateHoldCursor();
                                if (firstInput) {
                                    break;
                                }
                            }

                            // The action key goes to useSelection on the cells and to
                            // autoMoveSelection on the columns.
                            if (this.cursorOnCells) {
                                this.useSelection(false);
                            } else {
                                this.autoMoveSelection(false);
                            }
                        }
                        break;
                    case 11:
                        // The deal key cancels the selection and deals again, but only while the
                        // stock has cards.
                        if (!this.animating && !this.stock.isEmpty()) {
                            this.cancelDrag();
                            this.collectFreeCells(false);
                            this.enabled = true;
                        }
                        break;
                    case 12:
                    case 13:
                        if (!this.animating) {
                            this.parent.showPauseMenu();
                        }
                }

                KeyCanvas.currentKey = 999999;
            }
        }

    }

    /**
     * action 0 deals a new game of the same type. Any other value reloads the deal snapshot,
     * replaying the current deal from its start with an empty history, and bumps the same counter
     * a new deal does.
     */
    @Override
    public final void restart(int action) {
        if (action == 0) {
            this.loadGame(this.gameType + 1, false);
        } else {
            this.loadGame(0, true);
            if (this.gameType == 0) {
                MainCanvas.incrementSaveValue(24);
            } else {
                MainCanvas.incrementSaveValue(26);
            }
        }

    }

    @Override
    public final void resume() {
        // updateCursor acts only on the columns and updateHoldCursor only on the cells, so calling
        // both re-centres the cursor on whichever row is current.
        this.updateCursor();
        this.updateHoldCursor();
    }

    /**
     * Removes only the running game's store; the deal snapshot stays, and failures are ignored.
     */
    @Override
    public final void deleteSave() {
        try {
            RecordStore.delete(storeName);
        } catch (Exception ignored) {
        }

    }

    @Override
    public final void resetLayout() {
    }

    /**
     * Loads the card images and sprites, builds the 52 cards suit by suit so that index = suit *
     * 13 + rank, and works out the fixed layout from MainCanvas.layoutRect.
     */
    public SolitaireScreen(MainCanvas canvas, String title) {
        super(canvas, title);
        CardSprite.loadImages();
        this.freeCellSprite = MainCanvas.loadImage("free_cell");
        this.cardMarkerSprite = MainCanvas.loadImage("card_marker");
        this.gameIndex = 3;
        this.cards = new CardSprite[52];
        int suit = 0;
        int rank = 0;

        int index;
        for (index = 0; index < 52; ++index) {
            this.cards[index] = new CardSprite();
            this.cards[index].setStackSlot(suit, rank, index);
            ++rank;
            if (rank > 12) {
                ++suit;
                rank = 0;
            }
        }

        this.freeCells = new CardSprite[8];
        this.stock = new Vector();
        this.tableau = new Vector[7];

        for (index = 0; index < 7; index++) {
            this.tableau[index] = new Vector();
        }

        // The width left after seven cards is split into seven gaps. Half a gap becomes the left
        // margin, and the pitch is a card plus a gap. For example, a width of 245 with 30-wide
        // cards leaves 35, giving gaps of 5, tableauLeft 2 in from layoutRect[0] and a pitch of
        // 35.
        this.columnWidth = MainCanvas.layoutRect[2] - ScreenLayout.cardWidth * 7;
        this.columnWidth = CardSprite.roundDiv(this.columnWidth, 7);
        this.tableauLeft = MainCanvas.layoutRect[0] + (this.columnWidth >> 1);
        this.columnWidth += ScreenLayout.cardWidth;
        // The columns start below the cell row, one card height plus one and a half minimum
        // spacings under the top; the cells start half a spacing under it.
        this.tableauTop = MainCanvas.layoutRect[1] + ScreenLayout.cardHeight + ScreenLayout.minCardSpacing + (ScreenLayout.minCardSpacing >> 1);
        this.cellTop = MainCanvas.layoutRect[1] + (ScreenLayout.minCardSpacing >> 1);
        this.cellX = new int[8];
        this.cellEnabled = new boolean[8];
        // The stock lines up with column 0. The dealt cells fan out to its right, each half a card
        // plus cellGap past the one before, so they overlap.
        int cellLeft = this.tableauLeft + ScreenLayout.cardWidth + 2;
        this.cellX[0] = this.tableauLeft;

        for (int slot = 1; slot < 4; slot++) {
            this.cellX[slot] = cellLeft;
            cellLeft += ScreenLayout.cardWidth / 2 + ScreenLayout.cellGap;
        }

        // Foundations are laid out from the right: slot 7 mirrors tableauLeft at the right edge,
        // and each lower slot sits a card width plus 2 further left.
        int foundationLeft = MainCanvas.layoutRect[0] + MainCanvas.layoutRect[2] - this.tableauLeft - ScreenLayout.cardWidth;

        for (int slot = 7; slot > 3; slot--) {
            this.cellX[slot] = foundationLeft;
            foundationLeft -= ScreenLayout.cardWidth + 2;
        }

        MainCanvas.soundPlayer.stopCurrent();
    }

}
