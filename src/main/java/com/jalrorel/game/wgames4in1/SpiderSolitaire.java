/*
 * Runs a Spider Solitaire game over 104 card sprites. startLevel builds or restores ten columns, a
 * six-row reserve and up to eight finished piles, and saveGame writes the same fields back in the
 * order startLevel reads them. step() is the frame loop: it advances card animations, finishes a
 * move when they stop and looks for a complete run. It then drives a state field through dealing,
 * collecting and undoing those, and in the playing state turns keys into cursor, selection, move,
 * deal, undo and redo actions. handlePointer maps touches onto the same actions, mostly by sending
 * key codes to the parent. Undo and redo share two TreeNode chains and replay moves through
 * selectOrMove.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class SpiderSolitaire extends GameScreen {
    /**
     * Record store holding the game in progress: saveGame(false) writes it, startLevel(0, false)
     * reads it and deleteSave removes it.
     */
    public static String storeName = "Spider";
    /**
     * Record store holding a game's starting deal. startLevel writes it for each new game, and
     * restart reads it when the deal is replayed from the start; deleteSave leaves it in place.
     */
    private static String startingDealStoreName = "Spider0";
    // 0 dealing a row, 1 collecting a finished run, 2 playing, 3 undoing a deal, 4 undoing a collected run
    private byte state;
    /**
     * Column 0 to 9 under the cursor in play. While dealing it is the next column to receive a
     * card, state 3 counts it down from 10, and seekColumn briefly sets it to 10 or -1 to wrap
     * round.
     */
    private byte cursorColumn;
    /**
     * Scratch index whose use depends on state. While dealing or undoing a deal it keeps the
     * cursor column to return to; in state 1 it is the column index of the next card to collect;
     * in state 4 it is the values slot of the next card to return.
     */
    private byte animIndex;
    /**
     * -1 when nothing is selected. After a move it keeps the source column until step() finishes
     * the move.
     */
    private byte selectedColumn;
    /**
     * Index in the selected column of the first selected card; the selected run is that card and
     * every card above it up to the top of the column.
     */
    private byte selectionStart;
    /**
     * Frames left to flash the empty column blinkColumn. It is set to 7 when a deal is refused;
     * while it is above zero step() does not act on keys, and paint alternates the fill colour on
     * odd and even counts.
     */
    private int blinkFrames;
    private int blinkColumn;
    /**
     * Reserve rows already dealt, 0 to 6. Rows dealtRows to 5 of deck are still in the reserve,
     * and 6 means nothing is left to deal.
     */
    private int dealtRows;
    /**
     * Number of runs collected so far, which is also the index of the next free stockCells slot
     * and the position of the next finished pile.
     */
    private int completedCount;
    /**
     * Distance between the left edges of neighbouring columns, set in startLevel. Hit tests, moves
     * and updateCursor all place column n at columnsLeftX plus n times this.
     */
    private int columnPitch;
    private int columnsLeftX;
    /**
     * Position of reserve row 5; each lower row sits dealXStep further left, so row 3 is at deckX
     * minus 2 * dealXStep.
     */
    private int deckX;
    private int deckY;
    /**
     * 1 to 3. setupCards turns it into one, two or four suits, and it also picks per-level slots
     * in MainCanvas.saveValues.
     */
    private int difficultyLevel;
    /**
     * Starts at 500, loses one for each move and gains 100 for each collected run; undo gives both
     * back.
     */
    private int score;
    private int moves;
    /**
     * One eighth of a card height. It is the overlap between stacked cards when dealt, the gap
     * above the columns and the margin below the finished piles; with 32-pixel cards it is 4.
     */
    private int dealYStep = ScreenLayout.cardHeight >> 3;
    /**
     * A quarter of a card width: the horizontal step between reserve rows and between finished
     * piles.
     */
    private int dealXStep = ScreenLayout.cardWidth >> 2;
    /**
     * This initializer relies on dealYStep being declared above it; startLevel recomputes it with
     * the layout top added before any column is placed.
     */
    private int columnTopY = dealYStep;
    /**
     * Set when the eighth run is collected; save() then deletes the resumable record, so a
     * finished game is not left behind.
     */
    private boolean gameFinished = false;
    /**
     * Newest recorded action, with older ones following it in the chain. pushHistory adds here,
     * undo moves the head to redoList, and redo moves it back.
     */
    private TreeNode undoList = null;
    /**
     * Head of the actions undone and not yet redone; any new pushHistory empties it.
     */
    private TreeNode redoList = null;
    /**
     * Set by redo of a deal. The first card of that deal then leaves the undo entry's valueA and
     * valueB alone, and state 0 clears the flag at that card.
     */
    private boolean restoreReplay = false;
    private boolean redoPending = false;
    /**
     * True on frames where CardSprite animations are still running. Input is ignored while it is
     * set, and the frame it turns false is when step() finishes the last move or collection.
     */
    private boolean animating = false;
    /**
     * States 0, 1, 3 and 4 act only on frames where this is a multiple of four; otherwise they add
     * one and wait.
     */
    private int animationFrames = 0;
    private boolean pointerHeld = false;
    private boolean selectedByPress = false;
    /**
     * Position of the card a press landed on. When both are above zero, paint draws cardMarker at
     * the pointer while dragging; a release resets them to 0.
     */
    private int touchX = 0;
    private int touchY = 0;
    private GameImage cardMarker;
    /**
     * Every card, indexed by the id given to setStackSlot, which is also the spriteId that is
     * saved and loaded; setupCards refills it.
     */
    private CardSprite[] cards;
    /**
     * The ten playing columns, each a Vector ordered from the bottom card to the top card, so
     * lastElement is the card that can be played.
     */
    private Vector[] colsCards;
    /**
     * Reserve cards as six rows of ten. Dealt cards stay in their row, because saving writes every
     * row and undoing a deal takes them back from it.
     */
    private CardSprite[][] deck;
    /**
     * The eight finished piles; slots from 0 up hold the King shown as the face of each collected
     * run.
     */
    private CardSprite[] stockCells;
    private String scoreLabel;
    private String movesLabel;

    /**
     * Score bar background, drawn at barX and barY.
     */
    private GameImage imScore;
    private int barX;
    private int barY;
    private int lineDy;

    public SpiderSolitaire(MainCanvas canvas, String title) {
        super(canvas, title);
        CardSprite.loadImages();
        // gameIndex identifies this game to the parent, for example when showGameHelp is opened
        // from the touch bar.
        this.gameIndex = 2;
        this.cardMarker = MainCanvas.loadImage("card_marker");
        // 104 cards is two 52-card decks; the card objects themselves are built by setupCards once
        // the difficulty is known.
        this.cards = new CardSprite[104];
        this.colsCards = new Vector[10];
        for (int i = 0; i < 10; i++) {
            this.colsCards[i] = new Vector();
        }
        this.deck = new CardSprite[6][10];
        this.stockCells = new CardSprite[8];
        this.scoreLabel = MainCanvas.getText("LBL_SCORE") + ": ";
        this.movesLabel = MainCanvas.getText("LBL_MOVES") + ": ";
        this.imScore = MainCanvas.loadImage("score");
        this.barX = MainCanvas.screenWidth >> 1;

        // barY also bounds the column spread in layoutColumn and the empty-column hit box, so on a
        // touch screen it is lifted one card height, which shortens the columns. paint adds that
        // height back when it draws the bar.
        if (canvas.touchUi) {
            this.barY = MainCanvas.layoutRect[1] + MainCanvas.layoutRect[3] - this.imScore.getHeight() - ScreenLayout.cardHeight;
        } else {
            this.barY = MainCanvas.layoutRect[1] + MainCanvas.layoutRect[3] - this.imScore.getHeight() - 1;
        }

        // lineDy is the text step: one font line plus a pixel when frames are plain, otherwise
        // half the bar image height.
        if (BitmapFont.plainFrames) {
            this.lineDy = MainCanvas.font.getHeight() + 1;
        } else {
            this.lineDy = this.imScore.getHeight() >> 1;
        }
    }

    /**
     * Records an action and clears the redo list, so a new action discards anything that could be
     * redone. fromType is stored in typeA and fromSlot in typeB. For a move, typeA is
     * the destination and typeB the source. For a deal, typeA is the cursor to restore.
     * For a collection, typeA is the column the run left.
     */
    private void pushHistory(int type, byte fromType, byte fromSlot, byte count, boolean moved) {
        // Each call adds one entry. A move stores type 0 with the run length as count, a deal type
        // 6 and a collection type 8, matching the cases in undo and redo.
        TreeNode node = TreeNode.insertAfter(this.undoList);
        node.typeA = fromType;
        node.typeB = fromSlot;
        node.typeC = count;
        node.id = type;
        node.flagged = moved;
        this.undoList = node;
        this.redoList = null;
    }

    /**
     * Must run after the constructor has built colsCards, deck and stockCells. Level 4 also reuses
     * cards built by an earlier setupCards, and expects the caller to have emptied the columns
     * first, since cards are appended to them.
     */
    private void startLevel(int level, boolean startingDeal) {
        this.gameFinished = false;
        MainCanvas.soundPlayer.stopAll();
        // Level 0 restores a save. startingDeal picks startingDealStoreName, which holds a game's starting
        // deal; otherwise storeName holds the game in progress. Levels 1 to 3 start a new game at
        // that difficulty, and level 4 deals again with the existing cards.
        if (level == 0) {
            RecordStore recordStore = null;
            DataInputStream dataInputStream = null;
            ByteArrayInputStream byteArrayInputStream = null;
            try {
                recordStore = RecordStore.openStore(!startingDeal ? storeName : startingDealStoreName, false);
                // The whole game lives in record 1, the record saveGame writes.
                byteArrayInputStream = new ByteArrayInputStream(recordStore.loadRecord(1));
                dataInputStream = new DataInputStream(byteArrayInputStream);
                this.difficultyLevel = dataInputStream.readInt();
                // setupCards runs before any card id is read, because every saved id below is an
                // index into the cards array it builds.
                setupCards(this.difficultyLevel);
                this.score = dataInputStream.readInt();
                this.moves = dataInputStream.readInt();
                this.dealtRows = dataInputStream.readInt();
                this.completedCount = dataInputStream.readInt();
                this.cursorColumn = dataInputStream.readByte();
                this.selectedColumn = dataInputStream.readByte();
                this.state = dataInputStream.readByte();
                this.selectionStart = dataInputStream.readByte();
                // Each stock byte is a card id or -1 for an empty slot; restored Kings are turned
                // face up.
                int length = this.stockCells.length;
                for (int i = 0; i < length; i++) {
                    byte cardId = dataInputStream.readByte();
                    if (cardId != -1) {
                        for (int k = 0; k < this.stockCells.length; k++) {
                            this.stockCells[i] = this.cards[cardId];
                            this.stockCells[i].faceUp = true;
                        }
                    } else {
                        this.stockCells[i] = null;
                    }
                }
                // Sixty ids for the reserve, row by row, including rows already dealt.
                for (int row = 0; row < 6; row++) {
                    for (int col = 0; col < 10; col++) {
                        byte cardId = dataInputStream.readByte();
                        this.deck[row][col] = this.cards[cardId];
                    }
                }
                // Each column is a count byte followed, per card, by its id and its faceUp,
                // highlighted and shifted flags. A byte count is enough because a column never
                // holds more than the 104 cards.
                for (int col = 0; col < 10; col++) {
                    Vector vector = this.colsCards[col];
                    byte count = dataInputStream.readByte();
                    for (int k = 0; k < count; k++) {
                        byte cardId = dataInputStream.readByte();
                        vector.addElement(this.cards[cardId]);
                        this.cards[cardId].faceUp = dataInputStream.readBoolean();
                        this.cards[cardId].highlighted = dataInputStream.readBoolean();
                        this.cards[cardId].shifted = dataInputStream.readBoolean();
                    }
                }
                // readTree returns the undo chain in slot 0 and the redo chain in slot 1.
                TreeNode[] trees = TreeNode.readTree(dataInputStream);
                this.undoList = trees[0];
                this.redoList = trees[1];
            } catch (Exception e) {
                e.printStackTrace();
                // A missing or broken save leaves no board to lay out: a new game is dealt instead,
                // at the saved level when that was read.
                for (int col = 0; col < 10; col++) {
                    this.colsCards[col].removeAllElements();
                }
                // The new-game branch taken by this call reads no store, so the recursion stops
                // after one level.
                startLevel(this.difficultyLevel >= 1 && this.difficultyLevel <= 3 ? this.difficultyLevel : 1, false);
                return;
            } finally {
                if (recordStore != null) {
                    try {
                        recordStore.close();
                        // The store is closed before its streams, and the streams are closed only
                        // when the store had been opened.
                        if (dataInputStream != null) {
                            dataInputStream.close();
                        }
                        if (byteArrayInputStream != null) {
                            byteArrayInputStream.close();
                        }
                    } catch (Exception e) {
                    }
                }
                System.gc();
            }
        } else {
            this.undoList = null;
            this.redoList = null;
            // A new deal or a redeal starts with empty undo and redo chains.
            TreeNode.resetCounters();
            if (level < 4) {
                this.difficultyLevel = level;
                setupCards(this.difficultyLevel);
                // Passes 15, 16 or 17 to incrementSaveValue for levels 1, 2 or 3.
                MainCanvas.incrementSaveValue(this.difficultyLevel + 15 - 1);
            } else {
                // Level 4 keeps the existing card objects and their suits, and only clears the
                // selection flag; restart has already cleared highlighted and emptied the columns.
                for (int i = 0; i < this.cards.length; i++) {
                    this.cards[i].shifted = false;
                }
            }
        }
        if (level > 0) {
            // Every fresh deal, a redeal included, resets moves and score to the starting 500.
            this.moves = 0;
            this.score = 500;
            // shuffle: pick random free cards for the six deck rows
            for (byte row = 5; row >= 0; row--) {
                for (byte col = 0; col < 10; col++) {
                    // highlighted marks the cards already taken for the reserve during this
                    // shuffle. A pick that is already taken scans upward to the next free card,
                    // wrapping to 0 if it runs off the end, so a free card is found while fewer
                    // than 104 are taken.
                    byte index = (byte) GameApp.randomInRange(0, 103);
                    if (this.cards[index].highlighted) {
                        for (; index < 104 && this.cards[index].highlighted; index++) {
                        }
                        if (index == 104) {
                            for (index = 0; index < 104 && this.cards[index].highlighted; index++) {
                            }
                        }
                    }
                    this.deck[row][col] = this.cards[index];
                    this.cards[index].highlighted = true;
                    this.cards[index].faceUp = false;
                }
            }
            // the remaining cards go round-robin to the ten columns
            byte column = 0;
            for (byte k = 0; k < 104; k++) {
                if (!this.cards[k].highlighted) {
                    this.colsCards[column].addElement(this.cards[k]);
                    this.cards[k].faceUp = false;
                    column++;
                    if (column > 9) {
                        column = 0;
                    }
                }
                this.cards[k].highlighted = false;
            }
            for (byte k = 0; k < 8; k++) {
                this.stockCells[k] = null;
            }
            this.dealtRows = 0;
            this.completedCount = 0;
            this.cursorColumn = 0;
            this.selectedColumn = -1;
            // State 0 makes step() deal reserve row 0 face up onto the columns at once, giving a
            // 54-card opening with five rows left. animIndex returns the cursor to column 0
            // afterwards.
            this.animIndex = this.cursorColumn;
            this.state = 0;
        }
        // The reserve sits at the bottom right of the layout area. x and y are where row 5 goes,
        // and each lower row is placed dealXStep to its left.
        int x = MainCanvas.layoutRect[0] + MainCanvas.layoutRect[2] - this.dealXStep - ScreenLayout.cardWidth + 4;
        int y = MainCanvas.layoutRect[1] + MainCanvas.layoutRect[3] - this.dealYStep - ScreenLayout.cardHeight + 2 - (this.dealYStep >> 0);
        if (MainCanvas.screenWidth == 320) {
            x += 10;
        }
        this.deckX = x;
        this.deckY = y;
        byte row = 5;
        // Only rows not yet dealt are put back face down at their reserve spots; dealt cards keep
        // the positions their columns gave them.
        while (row >= this.dealtRows) {
            for (byte col = 0; col < 10; col++) {
                CardSprite card = this.deck[row][col];
                card.faceUp = false;
                card.setPosition(x, y);
            }
            row--;
            x -= this.dealXStep;
        }
        if (level == 0) {
            // Completed piles sit left to right, one dealXStep apart. The height and the per-width
            // shifts match those in state 1, so restored piles land where collected ones did.
            for (byte k = 0; k < this.completedCount; k++) {
                int stackX = MainCanvas.layoutRect[0] + this.dealXStep * (k + 1);
                if (MainCanvas.screenWidth == 320) {
                    stackX -= 10;
                } else if (MainCanvas.screenWidth <= 200) {
                    stackX -= 6;
                } else if (MainCanvas.screenWidth > 220 && MainCanvas.screenWidth < 320) {
                    stackX -= 4;
                }
                this.stockCells[k].setPosition(stackX, MainCanvas.layoutRect[1] + MainCanvas.layoutRect[3] - this.dealYStep - ScreenLayout.cardHeight);
            }
        }
        // columnPitch is the distance between neighbouring column left edges: the spare width split
        // over nine gaps, plus one card width. For example, a 240-wide area with 22-wide cards
        // gives (240 - 220) / 9 = 2, then 24.
        this.columnPitch = MainCanvas.layoutRect[2] - ScreenLayout.cardWidth * 10;
        this.columnPitch /= 9;
        this.columnsLeftX = MainCanvas.layoutRect[0];
        // On screens under 128 pixels wide the columns start at the screen edge instead of the
        // layout left.
        if (MainCanvas.screenWidth < 128) {
            this.columnsLeftX = 0;
        }
        this.columnPitch += ScreenLayout.cardWidth;
        this.columnTopY = this.dealYStep + MainCanvas.layoutRect[1];
        int columnX = this.columnsLeftX;
        // Cards are first stacked dealYStep apart from columnTopY; after a restore or redeal,
        // layoutColumn then respaces any face-up cards.
        for (byte col = 0; col < 10; col++) {
            int cardY = this.columnTopY;
            Vector vector = this.colsCards[col];
            byte size = (byte) vector.size();
            if (size != 0) {
                for (byte k = 0; k < size; k++) {
                    ((CardSprite) vector.elementAt(k)).setPosition(columnX, cardY);
                    cardY += this.dealYStep;
                }
                if (level == 0 || level == 4) {
                    layoutColumn(col);
                }
            }
            columnX += this.columnPitch;
        }
        // A new game is written to both records. startingDealStoreName keeps this starting deal for a later
        // replay from the start, and storeName is the resumable game.
        if (level > 0) {
            saveGame(true);
            saveGame(false);
        }
        // Only the playing state has a meaningful cursor column; during a deal cursorColumn is the
        // column being dealt to.
        if (this.state == 2) {
            updateCursor();
        }
        // enabled asks paint to rebuild the off-screen board image on the next frame; paint clears
        // it after drawing.
        this.enabled = true;
        if (level > 0) {
            MainCanvas.soundPlayer.playSound(0, 3);
        }
    }

    /**
     * Writes the board into record 1 of the chosen store in exactly the order startLevel reads it,
     * so a field added here must be read there at the same point. Failures are swallowed, and an
     * existing record is then left as it was.
     */
    private void saveGame(boolean startingDeal) {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openStore(!startingDeal ? storeName : startingDealStoreName, true);
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.difficultyLevel);
            dataOutputStream.writeInt(this.score);
            dataOutputStream.writeInt(this.moves);
            dataOutputStream.writeInt(this.dealtRows);
            dataOutputStream.writeInt(this.completedCount);
            dataOutputStream.writeByte(this.cursorColumn);
            dataOutputStream.writeByte(this.selectedColumn);
            dataOutputStream.writeByte(this.state);
            dataOutputStream.writeByte(this.selectionStart);
            int length = this.stockCells.length;
            for (int i = 0; i < length; i++) {
                if (this.stockCells[i] == null) {
                    dataOutputStream.writeByte(-1);
                } else {
                    // Card ids run from 0 to 103, so each fits in one byte.
                    dataOutputStream.writeByte((byte) this.stockCells[i].spriteId);
                }
            }
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 10; col++) {
                    dataOutputStream.writeByte((byte) this.deck[row][col].spriteId);
                }
            }
            for (int col = 0; col < 10; col++) {
                Vector vector = this.colsCards[col];
                int size = vector.size();
                dataOutputStream.writeByte(size);
                for (int k = 0; k < size; k++) {
                    CardSprite card = (CardSprite) vector.elementAt(k);
                    dataOutputStream.writeByte((byte) card.spriteId);
                    dataOutputStream.writeBoolean(card.faceUp);
                    dataOutputStream.writeBoolean(card.highlighted);
                    dataOutputStream.writeBoolean(card.shifted);
                }
            }
            TreeNode.writeTree(dataOutputStream, this.undoList, this.redoList);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // An empty store gets its first record; after that, record 1 is overwritten, which is
            // the record startLevel loads.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception e) {
            // saving is best effort
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (Exception e) {
                }
            }
            System.gc();
        }
    }

    /**
     * With selected true, every card from selectionStart up gets shifted. Each other column whose
     * top card is face up has its face-up tail marked highlighted, unless that top card is exactly
     * one rank above firstSelectedCard; suit is not compared. With false, both flags are cleared.
     * Example: a run headed by a 7 (offset 6) leaves a column topped by an 8 (offset 7) unlocked
     * and locks one topped by a 10. Empty columns and columns with a face-down top are never
     * locked, and nothing happens when no column is selected.
     */
    private void markSelection(boolean selected, CardSprite firstSelectedCard) {
        if (this.selectedColumn >= 0) {
            Vector vector = this.colsCards[this.selectedColumn];
            int size = vector.size();
            for (int i = this.selectionStart; i < size; i++) {
                ((CardSprite) vector.elementAt(i)).shifted = selected;
            }
            for (int i = 0; i < 10; i++) {
                Vector other = this.colsCards[i];
                if (other.size() != 0 && i != this.selectedColumn) {
                    CardSprite last = (CardSprite) other.lastElement();
                    if (last.faceUp) {
                        // columns that cannot take the selected run are locked
                        boolean locked = selected ? last.offset - firstSelectedCard.offset != 1 : false;
                        for (int k = other.size() - 1; k >= 0; k--) {
                            CardSprite card = (CardSprite) other.elementAt(k);
                            if (!card.faceUp) {
                                break;
                            }
                            card.highlighted = locked;
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts on the cursor column in one of three ways: it selects a run when nothing is selected,
     * cancels the selection on the selected column, and otherwise moves the selected run onto the
     * cursor column. replay suppresses the history entry and reverse flips the move and score
     * counting, for undo and redo. The move branch checks no rank itself; it relies on
     * markSelection locking columns, which seekColumn and handlePointer skip.
     */
    private void selectOrMove(boolean replay, boolean reverse) {
        Vector vector = this.colsCards[this.cursorColumn];
        if (this.selectedColumn == -1) {
            int size = vector.size();
            if (size != 0) {
                CardSprite first = (CardSprite) vector.lastElement();
                // Walks down from the top card while each card below is face up and one rank
                // higher, so the longest movable run is selected. Example: a column ending
                // face-down 9, then 8, 7, 6 stops at the 9 and sets selectionStart to the 8's
                // index.
                if (size != 1) {
                    int i = vector.size() - 2;
                    while (i >= 0) {
                        CardSprite card = (CardSprite) vector.elementAt(i);
                        if (card.offset - first.offset != 1 || !card.faceUp) {
                            break;
                        }
                        i--;
                        first = card;
                    }
                    this.selectionStart = (byte) (i + 1);
                } else {
                    // A lone card is marked directly; markSelection below marks it again and locks
                    // the other columns.
                    first.shifted = true;
                    this.selectionStart = 0;
                }
                this.selectedColumn = this.cursorColumn;
                markSelection(true, first);
                if (MainCanvas.highScoreMode && vector.size() > 1) {
                    // shrink the selection until it starts at the touched card
                    CardSprite upper = (CardSprite) vector.elementAt(0);
                    CardSprite lower = (CardSprite) vector.elementAt(1);
                    int i = 2;
                    while (TouchTracker2.curY < upper.currentY || TouchTracker2.curY > lower.currentY) {
                        if (upper.shifted) {
                            adjustSelection(1);
                        }
                        if (i >= vector.size()) {
                            break;
                        }
                        CardSprite next = (CardSprite) vector.elementAt(i);
                        i++;
                        upper = lower;
                        lower = next;
                    }
                }
                this.enabled = true;
            }
        } else if (this.cursorColumn == this.selectedColumn) {
            markSelection(false, null);
            this.selectedColumn = -1;
            this.enabled = true;
        } else {
            Vector source = this.colsCards[this.selectedColumn];
            int top = this.columnTopY;
            // The run lands on the cursor column: x comes from the column index, and y is half a
            // card below its top card, or columnTopY when the column is empty. Each further card
            // goes another half card down and starts 3 later; layoutColumn respaces the column
            // once step() sees the animation end.
            int x = this.columnsLeftX + this.columnPitch * this.cursorColumn;
            int y = vector.size() > 0 ? ((CardSprite) vector.lastElement()).currentY + (ScreenLayout.cardHeight >> 1) : top;
            if (!replay) {
                // Only a fresh move is recorded; undo and redo replay with replay set. flipped is
                // true when the card left on top of the source is face down: step() turns it up
                // after the move, and undo must turn it back down.
                boolean flipped = this.selectionStart != 0 && !((CardSprite) source.elementAt(this.selectionStart - 1)).faceUp;
                // Example: with 12 cards in the source and selectionStart 9, the entry records a
                // run of 3.
                pushHistory(0, this.cursorColumn, this.selectedColumn, (byte) (this.colsCards[this.selectedColumn].size() - this.selectionStart), flipped);
            }
            byte start = this.selectionStart;
            int delay = 0;
            for (int i = start; i < source.size(); i++) {
                CardSprite card = (CardSprite) source.elementAt(i);
                card.shifted = false;
                card.moveToWithDelay(x, y, delay);
                this.colsCards[this.cursorColumn].addElement(card);
                y = (ScreenLayout.cardHeight >> 1) + y;
                delay += 3;
            }
            // The run was appended to the destination above, and cutting the source to
            // selectionStart removes it from there. selectedColumn stays set so step() can
            // finish the move when the animation ends.
            this.colsCards[this.selectedColumn].setSize(this.selectionStart);
            if (!reverse) {
                this.moves++;
                this.score--;
            } else {
                this.moves--;
                this.score++;
            }
        }
    }

    /**
     * Builds 104 new sprites, giving each a suit, a rank from 0 to 12 and its own index as id
     * through setStackSlot. Level 1 uses suit 0 for all eight runs of 13, level 2 alternates suits
     * 0 and 3 every 13 cards, and level 3 goes through suits 0 to 3 twice. Any other value builds
     * nothing.
     */
    private void setupCards(int difficulty) {
        switch (difficulty) {
            case 1: {
                int rank = 0;
                for (int i = 0; i < 104; i++) {
                    this.cards[i] = new CardSprite();
                    this.cards[i].setStackSlot(0, rank, i);
                    if (++rank > 12) {
                        rank = 0;
                    }
                    this.cards[i].shifted = false;
                }
                break;
            }
            case 2: {
                int rank = 0;
                int suit = 0;
                for (int i = 0; i < 104; i++) {
                    this.cards[i] = new CardSprite();
                    this.cards[i].setStackSlot(suit, rank, i);
                    if (++rank > 12) {
                        suit = suit == 0 ? 3 : 0;
                        rank = 0;
                    }
                    this.cards[i].shifted = false;
                }
                break;
            }
            case 3: {
                int rank = 0;
                int suit = 0;
                for (int i = 0; i < 104; i++) {
                    this.cards[i] = new CardSprite();
                    this.cards[i].setStackSlot(suit, rank, i);
                    if (++rank > 12) {
                        suit++;
                        if (suit > 3) {
                            rank = 0;
                            suit = 0;
                        } else {
                            rank = 0;
                        }
                    }
                    this.cards[i].shifted = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Respaces one column in place by setting currentY directly, with no animation. Face-down
     * cards keep their places, and the first face-up card goes dealYStep below the last face-down
     * one, or at columnTopY when none is face down. The face-up cards then share the height from
     * columnTopY to barY, clamped between minCardSpacing and maxCardSpacing. Example: 200 pixels
     * over 10 face-up cards gives 20 per card before clamping. A column with no face-up card is
     * left as it is.
     */
    private void layoutColumn(int index) {
        Vector vector = this.colsCards[index];
        if (vector.size() != 0) {
            int position = this.columnTopY;
            int i = 0;
            while (i < vector.size()) {
                CardSprite card = (CardSprite) vector.elementAt(i);
                if (!card.faceUp) {
                    position = card.currentY;
                    i++;
                    continue;
                }
                if (i > 0) {
                    position = this.dealYStep + position;
                }
                break;
            }
            int count = vector.size() - i;
            if (count > 0) {
                int step = (this.barY - this.columnTopY) / count;
                if (step > ScreenLayout.maxCardSpacing) {
                    step = ScreenLayout.maxCardSpacing;
                }
                if (step < ScreenLayout.minCardSpacing) {
                    step = ScreenLayout.minCardSpacing;
                }
                for (; i < vector.size(); i++) {
                    ((CardSprite) vector.elementAt(i)).currentY = position;
                    position += step;
                }
            }
        }
    }

    // 2 moves the cursor left, 3 moves it right, wrapping around
    private void seekColumn(int direction) {
        // A column qualifies when its top card is face up and not locked, when its top is face
        // down and nothing is selected, or when it is empty and a selection exists. If none
        // qualifies, the left search restarts from beyond column 9 and the right search from
        // before column 0, so the cursor wraps round.
        while (true) {
            switch (direction) {
                case 2: {
                    boolean found = false;
                    if (this.cursorColumn > 0) {
                        for (int i = this.cursorColumn - 1; i >= 0; i--) {
                            if (this.colsCards[i].size() == 0) {
                                if (this.selectedColumn != -1) {
                                    this.cursorColumn = (byte) i;
                                    updateCursor();
                                    found = true;
                                    break;
                                }
                            } else {
                                CardSprite last = (CardSprite) this.colsCards[i].lastElement();
                                if (!last.highlighted && last.faceUp || this.selectedColumn == -1 && !last.faceUp) {
                                    this.cursorColumn = (byte) i;
                                    updateCursor();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!found) {
                        this.cursorColumn = 10;
                        seekColumn(2);
                    }
                    break;
                }
                case 3: {
                    boolean found = false;
                    if (this.cursorColumn < 9) {
                        for (int i = this.cursorColumn + 1; i < 10; i++) {
                            if (this.colsCards[i].size() == 0) {
                                if (this.selectedColumn != -1) {
                                    this.cursorColumn = (byte) i;
                                    updateCursor();
                                    found = true;
                                    break;
                                }
                            } else {
                                CardSprite last = (CardSprite) this.colsCards[i].lastElement();
                                if (!last.highlighted && last.faceUp || this.selectedColumn == -1 && !last.faceUp) {
                                    this.cursorColumn = (byte) i;
                                    updateCursor();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!found) {
                        this.cursorColumn = -1;
                        continue;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Takes back the newest entry. A move is replayed in reverse at once through selectOrMove; a
     * deal or collection only sets up state 3 or 4, which step() plays out a card at a time before
     * moving the entry to the redo chain.
     */
    private void undo() {
        if (this.undoList != null) {
            TreeNode topNode = this.undoList;
            switch (topNode.id) {
                case 0:
                    // The undone node becomes the redo head, and undoList continues with the older
                    // entries.
                    this.undoList = this.undoList.moveToSecondChain(this.redoList);
                    this.redoList = topNode;
                    // Undo replays the move in reverse: the original source (typeB) becomes
                    // the target, and the original destination (typeA) becomes the selected
                    // column.
                    this.cursorColumn = topNode.typeB;
                    this.selectedColumn = topNode.typeA;
                    this.selectionStart = 0;
                    if (this.selectedColumn >= 0 && this.selectedColumn < this.colsCards.length) {
                        for (int i = 0; i < this.colsCards[this.selectedColumn].size(); i++) {
                            ((CardSprite) this.colsCards[this.selectedColumn].elementAt(i)).shifted = false;
                        }
                        // The run is the last typeC cards of the former destination. Example: 8
                        // cards there and a run of 3 give selectionStart 5.
                        this.selectionStart = (byte) (this.colsCards[this.selectedColumn].size() - topNode.typeC);
                    }
                    // flagged means step() turned up the source's uncovered top card after the
                    // move, so that card goes face down again before the run lands back on it.
                    if (topNode.flagged && this.cursorColumn >= 0 && this.cursorColumn < this.colsCards.length && this.colsCards[this.cursorColumn].size() > 0) {
                        ((CardSprite) this.colsCards[this.cursorColumn].lastElement()).faceUp = false;
                    }
                    // replay keeps this from recording a new entry, and reverse gives back the
                    // move and the point.
                    selectOrMove(true, true);
                    break;
                case 6:
                    // State 3 pulls the last dealt row back. cursorColumn 10 tells it to step
                    // dealtRows back first, and animIndex keeps the cursor to restore.
                    this.animIndex = this.cursorColumn;
                    this.cursorColumn = 10;
                    this.state = 3;
                    this.animationFrames = 0;
                    break;
                case 8:
                    // 12 is the King's slot in values; state 4 returns the 13 cards one per step,
                    // down to slot 0.
                    this.animIndex = 12;
                    this.state = 4;
                    this.animationFrames = 0;
                    break;
                default:
                    break;
            }
        }
    }

    // 0 extends the selection one card up, 1 shrinks it one card down
    private void adjustSelection(int direction) {
        // Case 0 takes in the card beneath the run's first card (index selectionStart - 1), but
        // only if it is face up and one rank higher; otherwise selectionStart is put back. Case 1
        // drops the first selected card unless it is the only one. Both recompute the column locks
        // through markSelection for the new first card.
        Vector vector = this.colsCards[this.selectedColumn];
        switch (direction) {
            case 0:
                if (this.selectionStart != 0) {
                    CardSprite current = (CardSprite) vector.elementAt(this.selectionStart);
                    this.selectionStart--;
                    CardSprite above = (CardSprite) vector.elementAt(this.selectionStart);
                    if (above.faceUp && above.offset - current.offset == 1) {
                        markSelection(true, above);
                        this.enabled = true;
                        this.cursorColumn = this.selectedColumn;
                        updateCursor();
                        break;
                    }
                    this.selectionStart++;
                }
                break;
            case 1:
                if (this.selectionStart != vector.size() - 1) {
                    ((CardSprite) vector.elementAt(this.selectionStart)).shifted = false;
                    this.selectionStart++;
                    markSelection(true, (CardSprite) vector.elementAt(this.selectionStart));
                    this.enabled = true;
                    this.cursorColumn = this.selectedColumn;
                    updateCursor();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-applies the newest undone entry and moves it back onto the undo chain. A move replays at
     * once, while a deal restarts state 0 and a collection state 1, which step() plays out.
     */
    private void redo() {
        if (this.redoList != null) {
            TreeNode node = this.redoList;
            this.redoList = this.redoList.moveToFirstChain(this.undoList);
            this.undoList = node;
            switch (node.id) {
                case 0:
                    // Marks this move as a replay. If it completes a run, step() takes the
                    // following collect entry from the redo list instead of recording a new one.
                    // step() clears the flag when the animation ends without a run.
                    this.redoPending = true;
                    // Forward again: typeB is the source to select and typeA the destination.
                    this.selectedColumn = node.typeB;
                    this.cursorColumn = node.typeA;
                    this.selectionStart = 0;
                    if (this.selectedColumn >= 0 && this.selectedColumn < this.colsCards.length) {
                        // The run is the last typeC cards of the source; for example, 10 cards
                        // there and a run of 4 give selectionStart 6.
                        this.selectionStart = (byte) (this.colsCards[this.selectedColumn].size() - node.typeC);
                    }
                    if (node.flagged && this.cursorColumn >= 0 && this.cursorColumn < this.colsCards.length && this.colsCards[this.cursorColumn].size() > 0) {
                        ((CardSprite) this.colsCards[this.cursorColumn].lastElement()).faceUp = true;
                    }
                    selectOrMove(true, false);
                    if (this.selectedColumn >= 0 && this.selectedColumn < this.colsCards.length) {
                        for (int i = this.selectionStart; i < this.colsCards[this.selectedColumn].size(); i++) {
                            ((CardSprite) this.colsCards[this.cursorColumn].elementAt(i)).faceUp = true;
                        }
                    }
                    break;
                case 6:
                    // typeA holds the cursor saved when the deal was recorded, and state 0
                    // restores it once column 9 gets its card.
                    this.animIndex = node.typeA;
                    this.cursorColumn = 0;
                    this.state = 0;
                    this.restoreReplay = true;
                    break;
                case 8:
                    // State 1 collects the run again. On its own this is a run that a deal
                    // completed; after a redone move step() has already set the same values.
                    this.cursorColumn = node.typeA;
                    this.animIndex = (byte) (this.colsCards[this.cursorColumn].size() - 1);
                    this.animationFrames = 0;
                    this.state = 1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears shifted on every card in every column, without the lock recalculation markSelection
     * does; undo and redo call it first, so a replay starts with no stale selection.
     */
    private void clearSelection() {
        for (int i = 0; i < this.colsCards.length; i++) {
            if (this.colsCards[i].size() > 0) {
                for (int k = 0; k < this.colsCards[i].size(); k++) {
                    CardSprite card = (CardSprite) this.colsCards[i].elementAt(k);
                    if (card.shifted) {
                        card.shifted = false;
                    }
                }
            }
        }
    }

    /**
     * Clears highlighted on every column card, removing the locks markSelection set; undo and redo
     * call it after replaying.
     */
    private void clearHighlights() {
        for (int i = 0; i < this.colsCards.length; i++) {
            if (this.colsCards[i].size() > 0) {
                for (int k = 0; k < this.colsCards[i].size(); k++) {
                    CardSprite card = (CardSprite) this.colsCards[i].elementAt(k);
                    if (card.highlighted) {
                        card.highlighted = false;
                    }
                }
            }
        }
    }

    /**
     * Places the shared cursor at the centre of the top card, or of the empty slot at the top of
     * the column; cursorColumn must be 0 to 9 here.
     */
    private void updateCursor() {
        if (this.colsCards[this.cursorColumn].size() == 0) {
            MainCanvas.setCursor(this.columnsLeftX + this.columnPitch * this.cursorColumn + (ScreenLayout.cardWidth >> 1), this.columnTopY + (ScreenLayout.cardHeight >> 1));
        } else {
            CardSprite card = (CardSprite) this.colsCards[this.cursorColumn].lastElement();
            MainCanvas.setCursor(card.currentX + (ScreenLayout.cardWidth >> 1), card.currentY + (ScreenLayout.cardHeight >> 1));
        }
    }

    /**
     * Saves the game unless state is 0, when a deal is in progress; the deal key already saved
     * just before the deal began. It then drops every card, column and image, so afterwards the
     * board arrays are null and no board method can run on this instance.
     */
    @Override
    public final void save() {
        if (this.state != 0) {
            saveGame(false);
        }
        for (int i = 0; i < 104; i++) {
            this.cards[i] = null;
        }
        this.cards = null;
        for (int i = 0; i < 10; i++) {
            this.colsCards[i].removeAllElements();
            this.colsCards[i] = null;
        }
        this.colsCards = null;
        this.deck = null;
        this.stockCells = null;
        this.imScore = null;
        CardSprite.releaseImages();
        if (this.gameFinished) {
            deleteSave();
        }
        System.gc();
    }

    @Override
    public final void start(int level) {
        startLevel(level, false);
    }

    /**
     * Rebuilds the board in MainCanvas.popupImage only on frames where enabled is set or a drag is
     * in progress, and copies that image to the screen every frame. The blink, cursor and touch
     * buttons are drawn on top of the copy, so they never stay in the image.
     */
    @Override
    public final void paint(Graphics graphics) {
        if (this.enabled || TouchTracker2.isDragging()) {
            this.enabled = false;
            Graphics ng = MainCanvas.popupImage.getGraphics();
            ng.drawImage(MainCanvas.backBuffer, 0, 0, 20);
            if (MainCanvas.screenWidth >= 480) {
                MainCanvas.font.drawString(ng, this.title, MainCanvas.screenWidth >> 1, (MainCanvas.topBarHeight >> 1) - (MainCanvas.font.getHeight() >> 1), 17);
            } else {
                MainCanvas.font.drawString(ng, this.title, MainCanvas.screenWidth >> 1, 0, 17);
            }
            if (!BitmapFont.plainFrames) {
                ng.drawImage(this.imScore, this.barX, this.barY + (this.parent.touchUi ? ScreenLayout.cardHeight : 0), 17);
            }
            // A per-width pixel nudge for the score line; for example, a 240-wide screen gets 2
            // and a 176-wide screen 5.
            int textOffset = MainCanvas.screenWidth >= 176 && MainCanvas.screenWidth <= 220 ? 5
                    : MainCanvas.screenWidth >= 240 && MainCanvas.screenWidth < 320 ? 2
                    : MainCanvas.screenWidth >= 320 && MainCanvas.screenWidth < 360 ? 4
                    : MainCanvas.screenWidth >= 360 && MainCanvas.screenWidth <= 470 ? 5
                    : MainCanvas.screenWidth >= 600 && MainCanvas.screenWidth < 800 ? 4
                    : MainCanvas.screenWidth >= 800 ? 5 : 0;
            MainCanvas.titleFont.drawString(ng, this.scoreLabel + this.score, this.barX, textOffset + (this.barY + this.lineDy) + (this.parent.touchUi ? ScreenLayout.cardHeight : 0), 33);
            MainCanvas.titleFont.drawString(ng, this.movesLabel + this.moves, this.barX, this.barY + this.lineDy + 2 + (this.parent.touchUi ? ScreenLayout.cardHeight : 0), 17);
            // Draws one card back per undealt row, from row 5 at deckX leftwards. The last card of
            // each undealt row is also put back on its reserve spot unless it is moving.
            for (int row = this.deck.length - 1; row >= this.dealtRows; row--) {
                if (!this.deck[row][this.deck[row].length - 1].isAnimating()) {
                    this.deck[row][this.deck[row].length - 1].setPosition(this.deckX - (5 - row) * this.dealXStep, this.deckY);
                }
                CardSprite.drawCardBack(ng, this.deckX - (5 - row) * this.dealXStep, this.deckY);
            }
            // The loop stops at the first empty slot, since piles fill stockCells from slot 0.
            for (int i = 0; i < this.stockCells.length && this.stockCells[i] != null; i++) {
                if (!this.stockCells[i].isAnimating()) {
                    this.stockCells[i].draw(ng);
                }
            }
            // Cards still moving are left out of this pass; CardSprite.drawAll is called after it.
            for (int col = 0; col < 10; col++) {
                int size = this.colsCards[col].size();
                if (size != 0) {
                    Vector vector = this.colsCards[col];
                    for (int k = 0; k < size; k++) {
                        CardSprite card = (CardSprite) vector.elementAt(k);
                        if (!card.isAnimating()) {
                            card.draw(ng);
                        }
                    }
                }
            }
            CardSprite.drawAll(ng);
            // The marker follows the pointer while dragging from a card, and enabled stays
            // set so the next frame redraws it.
            if (TouchTracker2.isDragging() && this.touchX > 0 && this.touchY > 0) {
                ng.drawImage(this.cardMarker, TouchTracker2.curX, TouchTracker2.curY, 3);
                this.enabled = true;
            }
        }
        graphics.drawImage(MainCanvas.popupImage, 0, 0, 20);
        // The flash goes straight to the screen after the copy, on the slot of the column that
        // blocked the deal, and alternates between two colours as blinkFrames counts down.
        if (this.blinkFrames > 0) {
            graphics.setColor(this.blinkFrames % 2 == 1 ? 16711680 : 16777215);
            graphics.fillRect(this.columnsLeftX + this.columnPitch * this.blinkColumn, this.columnTopY, ScreenLayout.cardWidth, ScreenLayout.cardHeight);
        }
        if (!this.parent.touchUi) {
            MainCanvas.drawCursor(graphics);
            this.parent.drawFormSoftKeys(graphics, MainCanvas.getText("MENU"), null);
        } else {
            this.parent.drawTouchButtons(graphics);
            if (MainCanvas.extraOption && MainCanvas.touchDirty) {
                MainCanvas.drawCursor(graphics);
            }
        }
    }

    /**
     * Handles touch in the playing state by setting cursorColumn and passing key codes 53 and 48
     * to parent.onKey, or by calling adjustSelection, undo and redo directly. A press selects and
     * a release on another column moves; selectedByPress keeps the release from cancelling the
     * selection its own press just made.
     */
    @Override
    public final boolean handlePointer(int x, int y) {
        // Touch only acts in state 2. margin is half the gap between columns, added to each side
        // of a hit box; columnPitch 24 with 22-wide cards gives 1.
        int margin = (this.columnPitch - ScreenLayout.cardWidth) / 2;
        boolean handled;
        if (super.handlePointer(x, y)) {
            handled = true;
        } else if (this.state != 2) {
            handled = false;
        } else {
            if (TouchTracker2.isReleasing()) {
                if (TouchTracker2.curY >= MainCanvas.screenHeight - this.parent.getBarHeight()) {
                    // bottom bar: menu, rules, undo, redo
                    int quarter = MainCanvas.screenWidth >> 2;
                    int half = MainCanvas.screenWidth >> 1;
                    this.pointerHeld = false;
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
                        clearSelection();
                        undo();
                        clearHighlights();
                        return true;
                    }
                    if (this.animating) {
                        return false;
                    }
                    clearSelection();
                    redo();
                    clearHighlights();
                    return true;
                }
                // A release ends the press, so the drag marker and pointerHeld are reset before
                // the column hit tests.
                this.touchX = 0;
                this.touchY = 0;
                this.pointerHeld = false;
                if (this.animating) {
                    return false;
                }
                for (byte col = 0; col < 10; col++) {
                    Vector vector = this.colsCards[col];
                    if (vector.size() == 0) {
                        // An empty column's hit box is its slot widened by margin on both sides,
                        // from columnTopY down to half of barY; a release there moves the
                        // selection into it.
                        if (x >= this.columnsLeftX + this.columnPitch * col - margin && x <= this.columnsLeftX + this.columnPitch * col + ScreenLayout.cardWidth + margin && y >= this.columnTopY && y <= this.barY / 2) {
                            if (this.selectedColumn >= 0 && col != this.selectedColumn) {
                                this.cursorColumn = col;
                                this.parent.onKey(53);
                            }
                            return true;
                        }
                    } else {
                        CardSprite last = (CardSprite) vector.lastElement();
                        // A non-empty column is hit from half a card above its top card, or from
                        // columnTopY in highScoreMode, down to half a card below the top card's
                        // bottom edge.
                        if (x >= last.currentX - margin && x <= last.currentX + ScreenLayout.cardWidth + margin) {
                            int top = this.columnTopY;
                            if (!MainCanvas.highScoreMode) {
                                top = last.currentY - ScreenLayout.cardHeight / 2;
                            }
                            if (y >= top && y <= last.currentY + ScreenLayout.cardHeight + ScreenLayout.cardHeight / 2) {
                                // A column locked by markSelection cannot take the run, so the
                                // release returns false without acting.
                                if (!last.highlighted) {
                                    // A tap on another column moves the selection there. A tap on
                                    // the selected column deselects it, unless selectedByPress says this
                                    // press has just selected it.
                                    if (this.selectedColumn >= 0 && col != this.selectedColumn || col == this.selectedColumn && last.shifted && !this.selectedByPress) {
                                        this.cursorColumn = col;
                                        this.parent.onKey(53);
                                    }
                                    this.selectedByPress = false;
                                    return true;
                                }
                                this.selectedByPress = false;
                                return false;
                            }
                            // A release that misses the selected column's cards clears
                            // selectedByPress, so the next tap there can deselect.
                            if (col == this.selectedColumn) {
                                this.selectedByPress = false;
                            }
                        } else if (col == this.selectedColumn) {
                            this.selectedByPress = false;
                        }
                    }
                }
            } else if (TouchTracker2.isPressing()) {
                // pointerHeld lets only the first event of a press act; a release or a bar tap
                // resets it.
                if (this.pointerHeld) {
                    return false;
                }
                if (TouchTracker2.curY < MainCanvas.screenHeight - this.parent.getBarHeight()) {
                    this.pointerHeld = true;
                    if (this.animating) {
                        return false;
                    }
                    for (byte col = 0; col < 10; col++) {
                        Vector vector = this.colsCards[col];
                        if (vector.size() == 0) {
                            if (x >= this.columnsLeftX + this.columnPitch * col - margin && x <= this.columnsLeftX + this.columnPitch * col + ScreenLayout.cardWidth + margin && y >= this.columnTopY && y <= this.barY / 2) {
                                // A press on an empty column acts only when nothing is selected or
                                // when it is the selected column; for any other empty column the
                                // move waits for the release.
                                if (this.selectedColumn == -1 || col == this.selectedColumn) {
                                    this.cursorColumn = col;
                                    this.parent.onKey(53);
                                }
                                return true;
                            }
                        } else {
                            CardSprite last = (CardSprite) vector.lastElement();
                            if (x >= last.currentX - margin && x <= last.currentX + ScreenLayout.cardWidth + margin) {
                                int top = this.columnTopY;
                                if (!MainCanvas.highScoreMode) {
                                    top = last.currentY - ScreenLayout.cardHeight / 2;
                                }
                                if (y >= top && y <= last.currentY + ScreenLayout.cardHeight + ScreenLayout.cardHeight / 2) {
                                    if (!last.highlighted) {
                                        if ((this.selectedColumn == -1 || col == this.selectedColumn) && !last.shifted) {
                                            this.cursorColumn = col;
                                            this.parent.onKey(53);
                                            // selectedByPress records that this press made the selection,
                                            // so the release on the same card does not cancel it
                                            // at once.
                                            this.selectedByPress = true;
                                        }
                                        this.touchX = last.currentX;
                                        this.touchY = last.currentY;
                                        return true;
                                    }
                                    if (last.shifted) {
                                        this.touchX = last.currentX;
                                        this.touchY = last.currentY;
                                    }
                                    return false;
                                }
                                // A press within the selected column's width but outside the top
                                // card's box resizes the selection: a press above takes in one
                                // more card, and a press below drops one.
                                if (last.shifted) {
                                    if (y <= last.currentY - ScreenLayout.cardHeight / 2) {
                                        adjustSelection(0);
                                    } else {
                                        adjustSelection(1);
                                    }
                                }
                            }
                        }
                    }
                    // The reserve hit box runs from the next row to deal to the right edge of row
                    // 5, using the positions startLevel gave each row's first card.
                    if (this.dealtRows < 6) {
                        // a tap on the deck deals a new row unless cards are selected
                        int left = this.deck[this.dealtRows][0].currentX;
                        int top = this.deck[this.dealtRows][0].currentY;
                        int right = this.deck[this.deck.length - 1][0].currentX + ScreenLayout.cardWidth;
                        int bottom = this.deck[this.deck.length - 1][0].currentY + ScreenLayout.cardHeight;
                        if (x > left && x < right && y > top && y < bottom) {
                            boolean hasSelection = false;
                            for (int col = 0; col < this.colsCards.length; col++) {
                                if (this.colsCards[col].size() > 0) {
                                    for (int k = 0; k < this.colsCards[col].size(); k++) {
                                        if (((CardSprite) this.colsCards[col].elementAt(k)).shifted) {
                                            hasSelection = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Key 48 is sent only when no card is marked as selected.
                            if (!hasSelection) {
                                this.parent.onKey(48);
                            }
                            return true;
                        }
                    }
                }
            }
            handled = false;
        }
        return handled;
    }

    /**
     * Runs each frame unless sound is paused: first the animation bookkeeping, then the current
     * state's next step, and then, in the playing state, one key.
     */
    @Override
    public final void step() {
        if (!SoundManager.paused) {
            // While stepAllAnimations returns true, the frame only marks animating and asks for a
            // redraw. The first frame it returns false, the block below finishes once whatever the
            // animation carried out.
            if (CardSprite.stepAllAnimations()) {
                this.animating = true;
                this.enabled = true;
            } else {
                if (this.animating) {
                    // A set selectedColumn here means a move, a replayed move or a collection has
                    // just landed.
                    if (this.selectedColumn >= 0) {
                        boolean allCompleted;
                        int i = 0;
                        // The game is won when all eight pile slots are filled.
                        while (true) {
                            if (i >= 8) {
                                allCompleted = true;
                                break;
                            }
                            if (this.stockCells[i] == null) {
                                allCompleted = false;
                                break;
                            }
                            i++;
                        }
                        if (allCompleted) {
                            this.undoList = null;
                            this.redoList = null;
                            TreeNode.resetCounters();
                            // saveValues 21, 22 or 23, by level, keeps the higher of the stored
                            // and current score, and 18 to 20 are incremented on each finished
                            // game.
                            int best = MainCanvas.saveValues[this.difficultyLevel + 21 - 1];
                            if (best == 0 || best < this.score) {
                                MainCanvas.saveValues[this.difficultyLevel + 21 - 1] = this.score;
                            }
                            MainCanvas.saveValues[this.difficultyLevel + 18 - 1]++;
                            MainCanvas.saveStats();
                            // The second message is used only when an earlier best score existed
                            // and this one beats it.
                            String messageKey = best != 0 && best < this.score ? "WIN_MSG_MS" : "WIN_MSG";
                            MainCanvas.soundPlayer.playSound(13, 1);
                            this.parent.openVectorMenu(8, null, MainCanvas.font.wrap(MainCanvas.getText(messageKey), MainCanvas.layoutRect[4]), new String[]{MainCanvas.getText("OK")});
                        }
                        // onExit deletes the storeName record, so a finished game cannot be
                        // resumed.
                        if (allCompleted) {
                            this.gameFinished = true;
                            deleteSave();
                            return;
                        }
                        // Both columns are respaced before markSelection(false), which must run
                        // before selectedColumn is reset, because markSelection does nothing
                        // without a selected column.
                        layoutColumn(this.selectedColumn);
                        layoutColumn(this.cursorColumn);
                        markSelection(false, null);
                        Vector vector = this.colsCards[this.selectedColumn];
                        // The card uncovered in the source is turned face up; this is the flip
                        // that a move's flagged entry remembers.
                        if (vector.size() != 0) {
                            CardSprite card = (CardSprite) vector.lastElement();
                            if (!card.faceUp) {
                                card.faceUp = true;
                                card.moveToCurrent();
                            }
                        }
                        this.selectedColumn = -1;
                        // look for a column ending in a complete King-to-Ace run of one suit
                        boolean runFound = false;
                        for (byte col = 0; col < 10; col++) {
                            Vector column = this.colsCards[col];
                            int size = column.size();
                            runFound = false;
                            // A run needs at least 13 cards with an Ace (offset 0) on top. The
                            // walk goes down the column while each card is face up, of the same
                            // slot and one rank higher, and succeeds on reaching offset 12. Only
                            // the first column found is taken, and the collection sets
                            // selectedColumn, so the next animation end scans again.
                            if (size != 0 && size >= 13) {
                                CardSprite last = (CardSprite) column.lastElement();
                                if (last.offset == 0) {
                                    int suit = last.slot;
                                    int rank = last.offset;
                                    for (int k = size - 2; k >= 0; k--) {
                                        CardSprite card = (CardSprite) column.elementAt(k);
                                        if (!card.faceUp || card.slot != suit || card.offset - rank != 1) {
                                            break;
                                        }
                                        if (card.offset == 12) {
                                            runFound = true;
                                            break;
                                        }
                                        rank = card.offset;
                                    }
                                }
                            }
                            if (runFound) {
                                this.cursorColumn = col;
                                break;
                            }
                        }
                        if (runFound) {
                            try {
                                // The half-second pause blocks this thread before the collection
                                // starts.
                                Thread.sleep(500L);
                            } catch (Exception e) {
                            }
                            MainCanvas.soundPlayer.playSound(0, 3);
                            this.state = 1;
                            this.animIndex = (byte) (this.colsCards[this.cursorColumn].size() - 1);
                            this.animationFrames = 0;
                            if (!this.redoPending) {
                                // A fresh run is recorded as type 8 with the column in typeA;
                                // state 1 fills in the rest of the entry as the cards leave.
                                pushHistory(8, this.cursorColumn, (byte) -1, (byte) 0, false);
                            } else {
                                this.redoPending = false;
                                redo();
                            }
                        }
                    } else {
                        // Nothing was selected, as after a deal or a returned pile, so every
                        // column is respaced.
                        for (int i = 0; i < 10; i++) {
                            layoutColumn(i);
                        }
                    }
                    updateCursor();
                    this.animating = false;
                    this.enabled = true;
                }
                if (this.redoPending) {
                    this.redoPending = false;
                }
            }
            // true when input was not yet locked before this frame's key
            boolean firstKey = !MainCanvas.touchDirty;
            // 999999 means no key is waiting; any key sets touchDirty.
            if (KeyCanvas.currentKey != 999999) {
                MainCanvas.touchDirty = true;
            }
            if (this.parent.touchUi) {
                // On touch screens the pointer is polled every frame, whatever the state.
                handlePointer(TouchTracker2.curX, TouchTracker2.curY);
            }
            switch (this.state) {
                case 0:
                    // Deals one card per animation. The cursor column's card from row dealtRows
                    // goes face up dealYStep below that column's top card, or at dealYStep in an
                    // empty column. Each card's start point is copied into the newest entry's
                    // valueA and valueB, so state 3 can send the row back. After column 9 the
                    // cursor returns to animIndex, the row counts as dealt and play resumes.
                    if (!this.animating) {
                        if (this.animationFrames % 4 != 0) {
                            this.animationFrames++;
                            return;
                        }
                        CardSprite card = this.deck[this.dealtRows][this.cursorColumn];
                        int cardY = this.colsCards[this.cursorColumn].size() == 0 ? this.dealYStep : ((CardSprite) this.colsCards[this.cursorColumn].lastElement()).currentY + this.dealYStep;
                        if (!this.restoreReplay) {
                            if (this.undoList != null) {
                                this.undoList.valueA = card.currentX;
                                this.undoList.valueB = card.currentY;
                            }
                        } else {
                            this.restoreReplay = false;
                        }
                        this.colsCards[this.cursorColumn].addElement(card);
                        card.moveTo(this.columnsLeftX + this.cursorColumn * this.columnPitch, cardY);
                        card.faceUp = true;
                        this.cursorColumn++;
                        if (this.cursorColumn == 10) {
                            this.animationFrames = 0;
                            this.cursorColumn = this.animIndex;
                            this.state = 2;
                            this.dealtRows++;
                        }
                        this.enabled = true;
                        return;
                    }
                    break;
                case 1: {
                    // Sends one card to the next pile spot each time the counter allows, without
                    // waiting for the previous one. The undo entry keeps the card's column
                    // position in valueA and valueB, the column in typeB and its id in values,
                    // from the Ace in slot 0 up to the King in slot 12. Example: in a 20-card
                    // column, animIndex 19 fills slot 0, and animIndex 7 fills slot 12 and ends
                    // the collection, since 20 - 7 = 13.
                    if (this.animationFrames % 4 != 0) {
                        this.animationFrames++;
                        return;
                    }
                    CardSprite card = (CardSprite) this.colsCards[this.cursorColumn].elementAt(this.animIndex);
                    if (this.undoList != null) {
                        this.undoList.valueA = card.currentX;
                        this.undoList.valueB = card.currentY;
                        this.undoList.typeB = this.cursorColumn;
                        // values starts empty, so the 13 slots are made on the first card.
                        if (this.undoList.values.length == 0) {
                            this.undoList.values = new int[13];
                        }
                        this.undoList.values[this.colsCards[this.cursorColumn].size() - this.animIndex - 1] = card.spriteId;
                    }
                    int stackX = MainCanvas.layoutRect[0] + this.dealXStep * (this.completedCount + 1);
                    int stackY = MainCanvas.layoutRect[1] + MainCanvas.layoutRect[3] - this.dealYStep - ScreenLayout.cardHeight;
                    if (MainCanvas.screenWidth <= 200) {
                        stackX -= 6;
                    } else if (MainCanvas.screenWidth > 220 && MainCanvas.screenWidth < 320) {
                        stackX -= 4;
                    } else if (MainCanvas.screenWidth == 320) {
                        stackX -= 10;
                    }
                    card.moveToWithDelay(stackX, stackY, 0);
                    // Once size minus animIndex reaches 13, thirteen cards have left the column,
                    // so the card just sent is the King. Only the King is kept in stockCells, as
                    // the face of the finished pile. The column is cut at animIndex, and
                    // selectedColumn is set so the end-of-animation handler in step() lays the
                    // column out and turns up its new top card.
                    if (this.colsCards[this.cursorColumn].size() - this.animIndex == 13) {
                        this.animationFrames = 0;
                        this.stockCells[this.completedCount] = card;
                        this.completedCount++;
                        this.selectedColumn = this.cursorColumn;
                        this.colsCards[this.cursorColumn].setSize(this.animIndex);
                        this.score += 100;
                        this.state = 2;
                        // flagged records whether the card the run leaves on top is face down;
                        // step() turns it up next, and state 4 turns it back down on undo.
                        if (this.undoList != null && this.colsCards[this.cursorColumn].size() > 0) {
                            CardSprite last = (CardSprite) this.colsCards[this.cursorColumn].lastElement();
                            if (last != null) {
                                this.undoList.flagged = !last.faceUp;
                            }
                        }
                    } else {
                        this.animIndex--;
                    }
                    this.enabled = true;
                    return;
                }
                case 3:
                    if (!this.animating) {
                        if (this.animationFrames % 4 != 0) {
                            this.animationFrames++;
                            return;
                        }
                        // cursorColumn 10 marks the first card of the undo, so dealtRows steps
                        // back to the row being returned. Each step then takes the top card off
                        // columns 9 down to 0 and sends that row's card back face down.
                        if (this.cursorColumn == 10) {
                            this.dealtRows--;
                        }
                        // Cards return to the deck spot of row dealtRows. valueB was recorded in the
                        // entry when the row was dealt.
                        this.undoList.valueA = this.deckX - (5 - this.dealtRows) * this.dealXStep;
                        this.cursorColumn--;
                        CardSprite card = this.deck[this.dealtRows][this.cursorColumn];
                        this.colsCards[this.cursorColumn].removeElement(this.colsCards[this.cursorColumn].lastElement());
                        card.moveTo(this.undoList.valueA, this.undoList.valueB);
                        card.faceUp = false;
                        // After column 0 the entry moves to the redo chain and the saved cursor
                        // returns.
                        if (this.cursorColumn == 0) {
                            TreeNode topNode = this.undoList;
                            this.undoList = this.undoList.moveToSecondChain(this.redoList);
                            this.redoList = topNode;
                            this.cursorColumn = this.animIndex;
                            this.state = 2;
                            this.animationFrames = 0;
                        }
                        this.enabled = true;
                        return;
                    }
                    break;
                case 4:
                    if (!this.animating) {
                        if (this.animationFrames % 4 != 0) {
                            this.animationFrames++;
                            return;
                        }
                        // The first step (animIndex 12) reopens the last pile and, if the entry is
                        // flagged, turns the column's top card back down before the King lands on
                        // it. Each step then sends the card in the pile slot to the recorded spot
                        // in column typeB, King first and Ace last, so the run is rebuilt in
                        // order.
                        if (this.animIndex == 12) {
                            this.completedCount--;
                            if (this.undoList.flagged && this.colsCards[this.undoList.typeB].size() > 0) {
                                CardSprite last = (CardSprite) this.colsCards[this.undoList.typeB].lastElement();
                                if (last != null) {
                                    last.faceUp = false;
                                }
                            }
                        }
                        CardSprite card = this.stockCells[this.completedCount];
                        this.colsCards[this.undoList.typeB].addElement(card);
                        card.moveTo(this.undoList.valueA, this.undoList.valueB);
                        card.faceUp = true;
                        if (this.animIndex == 0) {
                            TreeNode topNode = this.undoList;
                            this.undoList = this.undoList.moveToSecondChain(this.redoList);
                            this.redoList = topNode;
                            // A collection is mostly recorded right after the move that completed
                            // the run, so a move before it is undone in the same step and the two
                            // come back as one action. A deal or collection before it keeps its own.
                            if (this.undoList != null && this.undoList.id == 0) {
                                undo();
                            }
                            this.score -= 100;
                            this.state = 2;
                            this.animationFrames = 0;
                        } else {
                            this.animIndex--;
                            // the next card of the run starts from where this one was
                            CardSprite next = this.cards[this.undoList.values[this.animIndex]];
                            next.faceUp = true;
                            next.currentX = card.currentX;
                            next.currentY = card.currentY;
                            this.stockCells[this.completedCount] = next;
                        }
                        this.enabled = true;
                        return;
                    }
                    break;
                default:
                    break;
            }
            // Keys are read only in the playing state, and not while a refused deal is flashing.
            // Translated codes 0 and 1 undo and redo, 2/7 and 3/9 resize the selection, 4 and 5
            // move the cursor, 10 selects or moves, 11 deals and 12/13 open the menu.
            if (this.blinkFrames > 0) {
                this.blinkFrames--;
            } else if (this.state == 2) {
                switch (this.parent.translateKey(KeyCanvas.currentKey)) {
                    case 0:
                        if (!this.animating) {
                            clearSelection();
                            undo();
                            clearHighlights();
                        }
                        break;
                    case 1:
                        if (!this.animating) {
                            clearSelection();
                            redo();
                            clearHighlights();
                        }
                        break;
                    case 2:
                    case 7:
                        if (!this.animating) {
                            // With extraOption and the touch buttons shown, the first key press only
                            // brings the cursor back; later presses act.
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                updateCursor();
                                if (firstKey) {
                                    break;
                                }
                            }
                            if (this.selectedColumn >= 0) {
                                adjustSelection(0);
                            }
                        }
                        break;
                    case 3:
                    case 9:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                updateCursor();
                                if (firstKey) {
                                    break;
                                }
                            }
                            if (this.selectedColumn >= 0) {
                                adjustSelection(1);
                            }
                        }
                        break;
                    case 4:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                updateCursor();
                                if (firstKey) {
                                    break;
                                }
                            }
                            seekColumn(2);
                        }
                        break;
                    case 5:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                updateCursor();
                                if (firstKey) {
                                    break;
                                }
                            }
                            seekColumn(3);
                        }
                        break;
                    case 10:
                        if (!this.animating) {
                            if (MainCanvas.extraOption && this.parent.touchUi && MainCanvas.touchDirty) {
                                updateCursor();
                                if (firstKey) {
                                    break;
                                }
                            }
                            selectOrMove(false, false);
                        }
                        break;
                    case 11:
                        if (!this.animating && this.dealtRows < 6) {
                            // a row may only be dealt when no column is empty
                            boolean canDeal = true;
                            for (int col = 0; col < 10; col++) {
                                if (this.colsCards[col].size() == 0) {
                                    this.blinkFrames = 7;
                                    this.blinkColumn = col;
                                    canDeal = false;
                                    break;
                                }
                            }
                            if (canDeal) {
                                // animIndex keeps the cursor for after the deal, and an open
                                // selection is cancelled by selecting its own column again.
                                this.animIndex = this.cursorColumn;
                                if (this.selectedColumn != -1) {
                                    this.cursorColumn = this.selectedColumn;
                                    selectOrMove(false, false);
                                }
                                MainCanvas.soundPlayer.playSound(0, 3);
                                // typeA stores that cursor so redo can restore it.
                                pushHistory(6, this.animIndex, (byte) -1, (byte) 0, false);
                                this.cursorColumn = 0;
                                this.state = 0;
                                // The save is written with state 0 and cursorColumn 0, so a game
                                // resumed from it deals the whole row again.
                                saveGame(false);
                            }
                        }
                        break;
                    case 12:
                    case 13:
                        if (!this.animating) {
                            this.parent.showPauseMenu();
                        }
                        break;
                    default:
                        break;
                }
                // The key is consumed even when no case matched.
                KeyCanvas.currentKey = 999999;
            }
        }
    }

    /**
     * Action 0 reshuffles the same cards at the same level; any other action reloads the saved
     * starting deal from startingDealStoreName. Both empty the columns, reserve and piles first,
     * since startLevel appends to the columns. The level's counter is then bumped by passing 15 to
     * 17 to incrementSaveValue.
     */
    @Override
    public final void restart(int action) {
        this.gameFinished = false;
        for (int row = 5; row >= 0; row--) {
            for (int col = 0; col < 10; col++) {
                this.deck[row][col] = null;
            }
        }
        for (int col = 0; col < 10; col++) {
            this.colsCards[col].removeAllElements();
        }
        for (int k = 0; k < 8; k++) {
            this.stockCells[k] = null;
        }
        if (action == 0) {
            for (int k = 0; k < 104; k++) {
                // The shuffle treats highlighted cards as taken, so every flag must start false.
                this.cards[k].highlighted = false;
            }
            System.gc();
            startLevel(4, false);
        } else {
            for (int k = 0; k < 104; k++) {
                this.cards[k] = null;
            }
            System.gc();
            startLevel(0, true);
        }
        MainCanvas.incrementSaveValue(this.difficultyLevel + 15 - 1);
    }

    @Override
    public final void resume() {
        // Puts the cursor back on the current column.
        updateCursor();
    }

    /**
     * Removes only the resumable game; the starting deal record stays.
     */
    @Override
    public final void deleteSave() {
        try {
            RecordStore.delete(storeName);
        } catch (Exception e) {
        }
    }

    @Override
    public final void resetLayout() {
    }
}
