/*
 * Lays out marked-up text into TextLine rows, keeps them with any other added elements in one
 * vector in screen coordinates, and paints those near the panel window shifted up by a scroll
 * offset. layoutText turns a string into lines, and addTextSpaced, addItem and insertLine place
 * them while keeping totalHeight, maxBottom and contentWidth current. When scrollable is set, each
 * paint call also advances an auto-scroll cycle: it waits at the top, steps down, holds at the
 * end, then jumps back. Keyboard and touch selection (selectNext, selectPrevious, selectAt) end in
 * selectItem, which computes the box that paint draws around every line of the selected group.
 */
package garmelix.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import garmelix.core.Font;
import garmelix.hero.HelpImageWidget;
import garmelix.hero.TaggedItem;
import garmelix.hero.TextLine;
import garmelix.hero.TextRun;
import garmelix.net.Logger;

/**
 * UI panel displaying rich text with links, images, and scrolling
 */
public final class RichTextPanel extends Element {
    
    // Fonts for rendering
    private static Font highlightFont = GameState.FONT_HIGHLIGHT;
    /**
     * Items drawn with highlightFont or selectedFont count as links: addItem and insertLine clear
     * noLinks for them, and the selection searches look for these fonts.
     */
    private static Font selectedFont = GameState.FONT_SELECTED;
    /**
     * Selection box of the selected group in screen coordinates, set by selectItem; paint
     * subtracts scrollOffset from clipY when drawing it.
     */
    public int clipX = 0;
    public int clipY = 0;
    public int clipWidth = 0;
    public int clipHeight = 0;
    private short width;
    private short height;
    /**
     * Enables auto-scroll in paint; checkHit turns it off when a touch lands inside the panel.
     */
    private boolean scrollable;
    
    // Font lookup for inline styling
    private static Font[] fonts = {
        GameState.FONT_SMALL,
        GameState.FONT_NORMAL,
        GameState.FONT_NORMAL,
        GameState.FONT_NORMAL,
        GameState.FONT_BOLD,
        GameState.FONT_ITALIC,
        GameState.FONT_UNDERLINE,
        GameState.FONT_HIGHLIGHT
    };
    
    /**
     * Pixels moved per scroll step: a sixth of the normal font height, but never less than 1. A
     * 14-pixel font gives 2.
     */
    private static final int scrollStep = Math.max(1, GameState.FONT_NORMAL.height / 6);
    
    private short tailX;
    /**
     * Vertical scroll in pixels; items are painted and hit-tested at item.y - scrollOffset.
     */
    private short scrollOffset;
    /**
     * Counts paint calls while the end of the content is visible; after 20 the view jumps back to
     * the top.
     */
    private short pauseCounter = 0;
    /**
     * Gap in pixels added below every laid-out line and between inserted lines.
     */
    private static byte lineSpacing = 2;
    
    /**
     * Elements in screen coordinates, because the panel's x and y are already added, in display
     * order; the indexes the selection methods return point into this vector.
     */
    private Vector items;
    /**
     * Rightmost item edge relative to the panel's x; it only grows until reset.
     */
    private int contentWidth;
    /**
     * Lowest item bottom relative to the panel's y; it only grows until reset.
     */
    private int maxBottom;
    /**
     * Paint calls to wait at offset 0 before auto-scroll starts moving.
     */
    private byte idleTicks = 20;
    
    /**
     * Content height measured from the panel top. addTextSpaced sets it after appending,
     * insertLine grows it, and the end-of-content and clamping checks compare it with height.
     */
    public int totalHeight;
    /**
     * While true, selectNext and selectAt accept any item with a positive group id, not only
     * link-font items.
     */
    private boolean noLinks = false;
    /**
     * -1 means no item is selected.
     */
    private int selectedIndex = -1;
    /**
     * Result of the most recent checkHit call.
     */
    private boolean hit;

    /**
     * Creates a panel in which every line can be selected
     */
    public RichTextPanel(short posX, short posY, short width, short height,
                         boolean scrollable, boolean interactive, boolean selectable) {
        this.x = posX;
        setY(posY);
        this.width = width;
        this.height = height;
        this.scrollable = false;
        this.tailX = 0;
        this.scrollOffset = 0;
        // noLinks starts true here, so every item with a positive group id stays selectable until
        // an item in a link font is added. The scrolling flag stays false.
        this.noLinks = true;
        this.items = new Vector();
        if (!noLinks) {
            this.scrollable = true;
        }
    }

    /**
     * Creates a text panel at the given position
     */
    public RichTextPanel(short posX, short posY, short width, short height,
                         boolean scrollable, boolean selectable) {
        this.x = posX;
        setY(posY);
        this.width = width;
        this.height = height;
        this.tailX = 0;
        this.scrollOffset = 0;
        // Unlike the other constructor, this one takes scrollable from its argument and leaves
        // noLinks false, so only link-font items are selectable.
        this.scrollable = scrollable;
        this.items = new Vector();
    }

    /**
     * Paints the items that fall inside the panel plus a 5-pixel margin, advances auto-scroll by
     * one tick, and draws the selection box. Items keep their own screen coordinates; the scroll
     * reaches them as the vertical offset passed to item.paint.
     */
    public final void paint(Graphics graphics, byte anchor) {
        if (graphics == null || items == null) {
            return;
        }
        
        // The caller's clip is saved here and restored at the end, so drawing after this call is
        // not limited to the panel.
        short savedClipX = (short) GameCanvas.getClipX(graphics);
        short savedClipY = (short) GameCanvas.getClipY(graphics);
        short savedClipWidth = (short) GameCanvas.getClipWidth(graphics);
        short savedClipHeight = (short) GameCanvas.getClipHeight(graphics);
        
        // The clip is widened 5 pixels to the left and right and 5 pixels below, so the box lines
        // drawn up to 2 pixels outside the full-width selection are not cut off.
        GameCanvas.setClip(graphics, x - 5, y, width + 10, height + 5);
        
        for (int i = 0; i < items.size(); i++) {
            Element item = (Element) items.elementAt(i);
            
            // Skips items that lie wholly outside the widened clip, horizontally or vertically;
            // the vertical test uses the scrolled y.
            if (item.x > x + width + 5 || item.x + item.getWidth() < x - 5) {
                continue;
            }
            if (item.y - scrollOffset > y + height + 5 || 
                item.y - scrollOffset + item.getHeight() < y - 5) {
                continue;
            }
            
            // align 0, 1 and 2 choose left, horizontally centred or right anchoring, with
            // horizontal offsets of -2, minus half the width and minus the full width. An item
            // with any other align value is not painted.
            if (item.align == 0) {
                item.paint(graphics, (short) -2, scrollOffset, anchor);
            } else if (item.align == 1) {
                item.paint(graphics, (short) (-this.width / 2), scrollOffset, 
                    (byte) (anchor | Graphics.HCENTER | Graphics.TOP));
            } else if (item.align == 2) {
                item.paint(graphics, (short) -this.width, scrollOffset, 
                    (byte) (anchor | Graphics.RIGHT | Graphics.TOP));
            }
        }
        
        // Auto-scroll, one step per paint: wait idleTicks (20) calls at offset 0, then move
        // scrollStep per call until the end is visible, hold for 20 calls, then reset offset and
        // wait. Example: totalHeight 100, height 60, step 2 reaches the end at offset 40 after 20
        // moving calls.
        if (scrollable) {
            if (isEndVisible()) {
                if (pauseCounter < 20) {
                    pauseCounter++;
                } else {
                    scrollOffset = 0;
                    pauseCounter = 0;
                    idleTicks = 20;
                }
            } else if (scrollOffset == 0 && idleTicks > 0) {
                idleTicks--;
            } else if (!isEndVisible()) {
                scrollOffset += scrollStep;
            }
        }
        
        // The current colour is saved so that the box colour does not carry over into later
        // drawing.
        int color = GameCanvas.getColor(graphics);
        GameCanvas.setColor(graphics, 16773632);
        
        // Draws highlightWidth nested rectangles, each one pixel further out, around the selected
        // group, shifted up by scrollOffset. With width 2 they sit 1 and 2 pixels outside the box.
        // reset sets the width to 0, so no box shows until selectItem sets it again.
        if (this.highlightWidth > 0 && this.highlightColor != -16777216) {
            for (byte i = 1; i <= this.highlightWidth; i++) {
                graphics.drawRect(clipX - i, clipY - i - scrollOffset, 
                    clipWidth + (i << 1), clipHeight + (i << 1));
            }
        }
        
        GameCanvas.setColor(graphics, color);
        GameCanvas.setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
    
    /**
     * Moves selection to previous item (up)
     */
    public final void selectPrevious() {
        // Scans back from the selection for the nearest item of a different group that has height
        // and either has a group id or starts above the panel top. A fully visible linked
        // candidate is selected; otherwise the view scrolls up one step. No lower bound is applied
        // here; clampScroll resets negative offsets to 0.
        int newIndex = selectedIndex;
        
        for (int i = selectedIndex; i >= 0; i--) {
            if (getItem(i) != null && getItem(selectedIndex).getGroupId() != getItem(i).getGroupId() && getItem(i).getHeight() > 0 && (getItem(i).getGroupId() > 0 || getItem(i).y - scrollOffset - 2 < y)) {
                newIndex = i;
                break;
            }
        }
        
        // newIndex stays equal to selectedIndex when the scan finds nothing, so a visible linked
        // selection is simply selected again.
        if (newIndex >= 0 && newIndex < items.size()) {
            if (isItemVisible(newIndex)) {
                if (getItem(newIndex).getGroupId() > 0) {
                    selectItem(newIndex);
                }
            } else {
                scrollOffset -= scrollStep;
            }
        } else if (!isItemVisible(0)) {
            scrollOffset -= scrollStep;
        }
    }

    /**
     * Moves selection to next item (down)
     */
    public final void selectNext() {
        // Starts at the selection, or at 0 when there is none, and moves forward to the first
        // other item that is a link (any item while noLinks) with a positive group different from
        // the start item's. A link wrapped over several lines is therefore skipped as one unit.
        // Example: groups [0,3,3,5] with index 1 selected skip index 2 and find index 3.
        int nextIndex;
        int startIndex = selectedIndex;
        
        // Find the next selectable item of another group
        if (items != null && startIndex < items.size() - 1) {
            if (startIndex < 0) {
                startIndex = 0;
            }
            nextIndex = startIndex;
            int currentGroup = ((Element) items.elementAt(startIndex)).getGroupId();
            for (int i = startIndex; i < items.size(); i++) {
                Element item = (Element) items.elementAt(i);
                if ((noLinks || item.usesFont(highlightFont) || item.usesFont(selectedFont))
                        && item.getGroupId() > 0 && i != startIndex && currentGroup != item.getGroupId()) {
                    nextIndex = i;
                    break;
                }
            }
        } else {
            nextIndex = -1;
        }
        
        // A found item that is fully visible is selected; otherwise the view moves down one step,
        // so repeated presses scroll a tall item into view before it is selected.
        if (nextIndex >= 0 && nextIndex < items.size()) {
            if (isItemVisible(nextIndex)) {
                if (getItem(nextIndex).getGroupId() > 0) {
                    selectItem(nextIndex);
                }
            } else {
                scrollOffset += scrollStep;
            }
        } else if (!isEndVisible()) {
            scrollOffset += scrollStep;
        }
    }

    /**
     * Paints shifted up by the given vertical offset
     */
    public final void paint(Graphics graphics, short offsetX, short offsetY, byte anchor) {
        // Moves y up by offsetY for the duration of the anchor-based paint, then restores x and y.
        // An anchor of 0 falls back to the element's type value as the anchor.
        short savedX = x;
        short savedY = y;
        
        y -= offsetY;
        
        try {
            if (anchor == 0)
                paint(graphics, type);
            else
                paint(graphics, anchor);
        } catch (Exception e) {
            // Exceptions from painting are logged and swallowed, so the position restore below
            // always runs.
            Logger.log("TextScreen2.draw()" + e.toString());
        }
        
        x = savedX;
        y = savedY;
    }

    /**
     * True when the end of the content lies within the visible area
     */
    private boolean isEndVisible() {
        // The end counts as visible once the content left below the offset fits the panel: with
        // totalHeight 150 and height 100, this is true from offset 50.
        if (totalHeight - scrollOffset > height) {
            return false;
        }
        return true;
    }

    public final short getHeight() {
        return height;
    }

    public final short getWidth() {
        return width;
    }
    
    /**
     * Layout engine - builds lines from string with formatting markup
     */
    private static Vector layoutText(String text, Font font, short startX, short lineWidth, byte lineSpacing) {
        // Walks the string once, gathering plain characters into word. word is flushed as a
        // TextRun into currentLine whenever markup, a font change, a group change, a wrap or a
        // newline needs a new run. segmentStart marks the first character not yet copied into
        // word. Line y values add up line heights plus lineSpacing, and the value returned by
        // addRun becomes cursorX.
        Vector lines = new Vector();
        
        if (text == null || font == null) {
            return lines;
        }
        
        short cursorX = startX;
        short lineY = 0;
        int align = 0;
        int vAlign = 0;
        int segmentStart = 0;
        TextLine currentLine = new TextLine(startX, (short) 0);
        int runGroupId = 0;
        String word = "";
        int i = 0;
        
        while (true) {
            // End of text processing
            if (i >= text.length()) {
                int textEnd;
                if ((textEnd = text.length()) > segmentStart) {
                    word = word + text.substring(segmentStart, textEnd);
                }
                
                if (word.length() > 0) {
                    currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                }
                
                currentLine.breakAfter = true;
                lines.addElement(currentLine);
                
                return lines;
            }
            
            // Carriage returns and tabs are dropped: text before them joins word and the scan
            // resumes after them.
            if (i < text.length() && 
                (text.substring(i, i + 1).equals("\r") || text.substring(i, i + 1).equals("\t"))) {
                
                if (i > segmentStart) {
                    word += text.substring(segmentStart, i);
                }
                i++;
                segmentStart = i;
                continue;
            }
            
            // Handle images
            if (i <= text.length() - 5 && text.substring(i, i + 4).toLowerCase().equals("\\img")) {
                if (i > segmentStart) {
                    word += text.substring(segmentStart, i);
                }
                
                if (word.length() > 0) {
                    cursorX = currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                }
                word = "";
                runGroupId = 0;
                
                i += 4;
                if (!text.substring(i, i + 1).equals("=")) {
                    Integer.parseInt(text.substring(i, i + 1));
                }
                i++;
                int imageStart = i;
                int spaceIndex;
                
                if ((spaceIndex = text.indexOf(" ", imageStart)) != -1) {
                    i = spaceIndex;
                } else {
                    i = text.length();
                }
                text.substring(imageStart, i);
                
                TaggedItem taggedItem = new TaggedItem();
                
                if (cursorX >= lineWidth - 5) {
                    if (currentLine.runCount > 0) {
                        lines.addElement(currentLine);
                    }
                    // On wrap, lineY advances by the old line's height even when the line had no
                    // runs and was not appended.
                    lineY += currentLine.lineHeight + lineSpacing;
                    currentLine = new TextLine(startX, lineY);
                    currentLine.align = align;
                    currentLine.verticalAlign = vAlign;
                    currentLine.applyAlignment();
                }
                
                cursorX = currentLine.addTagged(taggedItem);
                
                if (i < text.length()) {
                    i++;
                }
                segmentStart = i;
                
                // Optional quoted caption after the image
                if (i < text.length() && text.substring(i, i + 1).equals("\"")) {
                    segmentStart++;
                    if ((i = text.indexOf("\"", segmentStart)) < 0) {
                        i = text.length();
                    }
                    String caption = text.substring(segmentStart, i);
                    cursorX = currentLine.addRun(new TextRun(caption, (short) 0, (short) 0, font));
                    i++;
                    segmentStart = i;
                }
                continue;
            }
            
            // Handle alignment codes
            if (i <= text.length() - 3 && text.substring(i, i + 3).toLowerCase().equals("\\a=")) {
                i += 3;
                align = Integer.parseInt(text.substring(i, i + 1));
                if (align < 0 || align > 2) {
                    align = 0;
                }
                currentLine.align = align;
                currentLine.verticalAlign = vAlign;
                i++;
                segmentStart = i;
                continue;
            }
            
            // \v=N does the same for vertical alignment, with the same 0..2 range.
            if (i <= text.length() - 3 && text.substring(i, i + 3).toLowerCase().equals("\\v=")) {
                i += 3;
                vAlign = Integer.parseInt(text.substring(i, i + 1));
                if (vAlign < 0 || vAlign > 2) {
                    vAlign = 0;
                }
                currentLine.verticalAlign = vAlign;
                i++;
                segmentStart = i;
                continue;
            }
            
            // \bgr= reads a number up to the next space, or to the end, into the line's bgStyle
            // and consumes that space.
            if (i <= text.length() - 5 && text.substring(i, i + 5).toLowerCase().equals("\\bgr=")) {
                i += 5;
                int end;
                
                if (text.indexOf(" ", i) != -1) {
                    end = text.indexOf(" ", i);
                } else {
                    end = text.length();
                }
                
                currentLine.bgStyle = Integer.parseInt(text.substring(i, end));
                i = end + (end < text.length() ? 1 : 0);
                segmentStart = i;
                continue;
            }
            
            // \bgc= reads the line's bgColor the same way, but also stops at a newline, and raises
            // a negative bgStyle to 0.
            if (i <= text.length() - 5 && text.substring(i, i + 5).toLowerCase().equals("\\bgc=")) {
                i += 5;
                int end;
                
                if (text.indexOf(" ", i) != -1) {
                    end = text.indexOf(" ", i);
                } else {
                    end = text.length();
                }
                
                if (text.indexOf("\n", i) != -1 && text.indexOf("\n", i) < end) {
                    end = text.indexOf("\n", i);
                }
                
                currentLine.bgColor = Integer.parseInt(text.substring(i, end));
                if (currentLine.bgStyle < 0) {
                    currentLine.bgStyle = 0;
                }
                i = end + (end < text.length() ? 1 : 0);
                segmentStart = i;
                continue;
            }
            
            // \bge marks the current line with breakAfter.
            if (i <= text.length() - 4 && text.substring(i, i + 4).toLowerCase().equals("\\bge")) {
                currentLine.breakAfter = true;
                i += 4;
                segmentStart = i;
                continue;
            }
            
            // Handle font change markers (form feed = character 12)
            if (i < text.length() && text.charAt(i) == 12) {
                if (i > segmentStart) {
                    word += text.substring(segmentStart, i);
                }
                
                if (word.length() > 0) {
                    cursorX = currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                }
                
                word = "";
                i++;
                int fontIndex = Integer.parseInt(text.substring(i, i + 1));
                font = fonts[fontIndex];
                i++;
                segmentStart = i;
                continue;
            }
            
            // Handle group ID tags
            if (i <= text.length() - 3 && text.substring(i, i + 3).toLowerCase().equals("\\id")) {
                if (i > segmentStart) {
                    word = word + text.substring(segmentStart, i);
                }
                
                int idStart = i + 3;
                int tagEnd;
                if ((tagEnd = text.indexOf(" ", idStart)) != -1) {
                    i = tagEnd;
                } else {
                    i = text.length();
                }
                
                int newGroupId = Integer.parseInt(text.substring(idStart, i));
                
                if (runGroupId != newGroupId) {
                    if (word.length() > 0) {
                        cursorX = currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                    }
                    word = "";
                }
                
                runGroupId = newGroupId;
                if (i < text.length()) {
                    i++;
                }
                segmentStart = i;
                continue;
            }
            
            // Handle spaces (word breaking logic)
            if (i < text.length() && text.substring(i, i + 1).equals(" ")) {
                word = word + text.substring(segmentStart, i + 1);
                i++;
                segmentStart = i;
                
                int nextSpace = text.indexOf(" ", i);
                int nextNewline = -1;
                
                if (nextSpace == -1 || ((nextNewline = text.indexOf("\n", i)) != -1 && nextNewline < nextSpace)) {
                    nextSpace = text.indexOf("\n", i);
                }
                
                if (nextSpace == -1) {
                    nextSpace = text.length();
                }
                
                String nextWord;
                // Words that begin with \img are not measured here, because the image handler
                // wraps for itself.
                if (!(nextWord = text.substring(i, nextSpace)).startsWith("\\img")) {
                    if (cursorX + font.stringWidth(word + " " + nextWord) + 2 > lineWidth) {
                        if (word.length() > 0) {
                            currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                        }
                        
                        cursorX = startX;
                        lineY += currentLine.lineHeight + lineSpacing;
                        
                        if (currentLine.runCount > 0) {
                            lines.addElement(currentLine);
                        }
                        
                        currentLine = new TextLine(startX, lineY);
                        currentLine.align = align;
                        currentLine.verticalAlign = vAlign;
                        word = "";
                    }
                }
                continue;
            }
            
            // Handle newline characters
            if (i < text.length() && text.substring(i, i + 1).equals("\n")) {
                if (i > segmentStart) {
                    word = word + text.substring(segmentStart, i);
                }
                
                if (word.length() > 0) {
                    currentLine.addRun(new TextRun(word, (short) 0, (short) 0, font, runGroupId));
                }
                
                word = "";
                
                if (currentLine.lineHeight > 0) {
                    lineY += currentLine.lineHeight + lineSpacing;
                } else {
                    lineY += font.height + lineSpacing;
                }
                
                lines.addElement(currentLine);
                cursorX = startX;
                runGroupId = 0;
                align = 0;
                vAlign = 0;
                currentLine = new TextLine(startX, lineY);
                
                i++;
                segmentStart = i;
                continue;
            }
            
            // Ordinary characters stay in the current segment and are copied into word at the next
            // flush.
            i++;
        }
    }

    /**
     * Adds text content with indentation
     */
    public final short addTextSpaced(String text, Font font, byte indent,
                                     boolean atTop, int background) {
        // Lays text out at the panel width with the given indent and applies the background to
        // every line. The lines are then appended below the existing content or inserted at the
        // top. The return value sums the heights of lines whose y differs from the first line's y,
        // plus the first line's height.
        if (text == null || text.equals("") || font == null) {
            return 0;
        }
        
        short renderedHeight = 0;
        Vector lines = layoutText(text, font, (short) indent, this.width, lineSpacing);
        
        short firstY = 0;
        
        for (int i = 0; i < lines.size(); i++) {
            Element line = (Element) lines.elementAt(i);
            line.setBackground(background);
            
            boolean newLine = true;
            if (i == 0) {
                firstY = line.getY();
            } else {
                newLine = firstY != line.getY();
            }
            
            if (newLine) {
                renderedHeight += line.getHeight();
            }
            
            if (!atTop) {
                // Appended text starts 5 pixels below the top of an empty panel; otherwise each
                // line is shifted down by totalHeight before addItem converts it to screen
                // coordinates.
                if (totalHeight == 0 || items.size() == 0) {
                    totalHeight = 5;
                }
                line.setY((short) (line.getY() + totalHeight));
                addItem(line);
            } else {
                // At the top, lines go in at indexes 0, 1 and onward, 5 pixels down. insertLine
                // pushes every later item down when newLine is true.
                line.y += 5;
                insertLine(i, line, newLine);
            }
        }
        
        if (lines.size() > 0) {
            Element lastLine = (Element) lines.lastElement();
            
            if (!atTop) {
                // totalHeight becomes the last line's bottom relative to the panel plus
                // lineSpacing, so the next call starts below it. Example: panel y 20, last line at
                // y 60 with height 12 gives 60 + 12 - 20 + 2 = 54.
                totalHeight = lastLine.getY() + lastLine.getHeight() - getY() + lineSpacing;
            }
        }
        
        return renderedHeight;
    }
    
    /**
     * Adds text without indentation
     */
    public final short addText(String text, Font font, boolean atTop, int background) {
        return addTextSpaced(text, font, (byte) 0, atTop, background);
    }

    /**
     * Adds an item to the display list
     */
    public final void addItem(Element item) {
        // Converts the item from panel-relative to screen coordinates by adding the panel's x and
        // y. Each element must be added only once, since every call shifts it again.
        if (item == null) {
            return;
        } else {
            if (items == null) {
                items = new Vector();
            }
            
            item.x += x;
            item.setY((short) (item.getY() + y));
            items.addElement(item);
            
            // The first link-font item clears noLinks; from then on selection only stops on link
            // items.
            if (item.usesFont(highlightFont) || item.usesFont(selectedFont)) {
                this.noLinks = false;
            }
            
            if (maxBottom < item.y + item.getHeight() - y) {
                maxBottom = item.y + item.getHeight() - y;
            }
            
            if (contentWidth < item.x + item.getWidth() - x) {
                contentWidth = item.x + item.getWidth() - x;
            }
        }
    }

    /**
     * Gets the group id of the currently selected item
     */
    public final int getSelectedValue() {
        // Gives callers the selected link's group id rather than its row index, or -1 when nothing
        // is selected.
        Element selected;
        if ((selected = getItem(selectedIndex)) != null) {
            return selected.getGroupId();
        } else {
            return -1;
        }
    }

    /**
     * Gets item at index
     */
    public final Element getItem(int index) {
        // Bounds-checked access: -1 and indexes past the end give null, which the selection
        // methods use as "no item".
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (Element) items.elementAt(index);
    }
    
    /**
     * Finds the last interactive link whose Y does not exceed the given position
     */
    public final int findLastLinkIndex(int maxY) {
        // Stops at the first item below maxY, so it relies on items being ordered by y; a link
        // that sits higher but comes later in the vector is not seen.
        int lastIndex = -1;
        
        for (int i = 0; i < items.size(); i++) {
            if (((Element) items.elementAt(i)).getY() > maxY) {
                break;
            }
            
            Element item;
            if ((item = (Element) items.elementAt(i)).usesFont(highlightFont) || 
                item.usesFont(selectedFont)) {
                lastIndex = i;
            }
        }
        
        return lastIndex;
    }

    /**
     * Clears all content
     */
    public final void reset() {
        // The auto-scroll wait is restored so that new content pauses at the top again.
        idleTicks = 20;
        pauseCounter = 0;
        
        if (items != null) {
            items.removeAllElements();
        }
        
        contentWidth = 0;
        maxBottom = 0;
        totalHeight = 0;
        // no selection, scroll or highlight box of the old content
        selectedIndex = -1;
        scrollOffset = 0;
        highlightWidth = 0;
    }

    public final boolean isEmpty() {
        if (items == null || items.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a line at specific position
     */
    private void insertLine(int index, Element line, boolean maintainSpacing) {
        // Uses the same coordinate shift as addItem but places the line at index. With
        // maintainSpacing, every later item moves down by the line's height plus lineSpacing and
        // totalHeight grows by the same amount. A 12-pixel line shifts them by 14.
        if (line == null) {
            return;
        } else {
            if (items == null) {
                items = new Vector();
            }
            
            line.x += x;
            line.setY((short) (line.getY() + y));
            items.insertElementAt(line, index);
            
            if (line.usesFont(highlightFont) || line.usesFont(selectedFont)) {
                this.noLinks = false;
            }
            
            if (maintainSpacing) {
                for (int i = index + 1; i < items.size(); i++) {
                    Element below = (Element) items.elementAt(i);
                    below.y += line.getHeight() + lineSpacing;
                    
                    if (maxBottom < below.y + below.getHeight() - y) {
                        maxBottom = below.y + below.getHeight() - y;
                    }
                }
            }
            
            if (contentWidth < line.x + line.getWidth() - x) {
                contentWidth = line.x + line.getWidth() - x;
            }
            
            if (maintainSpacing) {
                totalHeight += line.getHeight() + lineSpacing;
            }
        }
    }
    
    /**
     * Adds an image to the panel
     */
    public final void addImage(short imageId, short width, short height, boolean centered) {
        // Builds a HelpImageWidget from the id and height and adds it like any other item;
        // centered sets its type to 1.
        Element image = new HelpImageWidget(imageId, (short) 1, height);
        
        if (centered) {
            image.type = 1;
        }
        
        addItem(image);
    }
    
    /**
     * Finds the next link after a given index
     */
    public final int findNextLink(int currentIndex) {
        // Returns the first link after currentIndex whose group differs from the item at
        // currentIndex, so the rest of a wrapped link is skipped. With no such link it returns the
        // original index; it returns -1 only when items is null. From -1 the start group is 0.
        currentIndex++;
        
        if (items == null) {
        return -1;
        }
        
        int currentGroup = 0;
        if (getItem(currentIndex - 1) != null) {
        currentGroup = getItem(currentIndex - 1).getGroupId();
        }
        
        for (int i = currentIndex; i < items.size(); i++) {
            Element item;
            if ((item = getItem(i)) != null && 
                (item.usesFont(highlightFont) || item.usesFont(selectedFont)) && 
                currentGroup != item.getGroupId()) {
                return i;
            }
        }
        
        return currentIndex - 1;
    }

    /**
     * Finds the previous link before a given index
     */
    public final int findPreviousLink(int currentIndex) {
        // Mirror of findNextLink, searching backward; with no earlier link of another group it
        // returns the original index.
        currentIndex--;
        
        if (items == null) {
            return -1;
        }
        
        int currentGroup = 0;
        if (getItem(currentIndex + 1) != null) {
            currentGroup = getItem(currentIndex + 1).getGroupId();
        }
        
        for (int i = currentIndex; i >= 0; i--) {
            Element item;
            if ((item = getItem(i)) != null && 
                (item.usesFont(highlightFont) || item.usesFont(selectedFont)) && 
                currentGroup != item.getGroupId()) {
                return i;
            }
        }
        
        return currentIndex + 1;
    }
    
    /**
     * Checks if an item is within the visible clip area
     */
    private boolean isItemVisible(int index) {
        // Fully visible means overlapping the panel horizontally within the 5-pixel margin, with
        // the scrolled top at least 2 pixels below the panel top and the bottom inside the panel.
        // Partly shown items fail, which makes selectNext and selectPrevious scroll before
        // selecting.
        Element item;
        if ((item = getItem(index)) == null) {
            return false;
        } else if (item.x > x + width + 5) {
            return false;
        } else if (item.x + item.getWidth() < x - 5) {
            return false;
        } else if (item.y - scrollOffset - 2 < y) {
            return false;
        } else if (item.y - scrollOffset + item.getHeight() > y + height) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Selects item at touch position
     */
    public final int selectAt(int touchY) {
        // Selects the first selectable, fully visible item whose scrolled span contains touchY,
        // with both ends inclusive. If nothing matches, or selectItem refuses a group-0 item, the
        // old selectedIndex is returned unchanged.
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                Element item = (Element) items.elementAt(i);
                
                if ((noLinks || item.usesFont(highlightFont) || item.usesFont(selectedFont)) 
                    && isItemVisible(i) && 
                    touchY >= item.y - scrollOffset && 
                    touchY <= item.y - scrollOffset + item.getHeight()) {
                    selectItem(i);
                    return selectedIndex;
                }
            }
        }
        
        return selectedIndex;
    }

    /**
     * Index of the item at touch position, link or not; -1 if none
     */
    public final int rowAt(int touchY) {
        // Unlike selectAt, this ignores link fonts and visibility and uses a half-open span, so a
        // touch exactly on a row's bottom edge goes to a later row starting there.
        for (int i = 0; items != null && i < items.size(); i++) {
            Element item = (Element) items.elementAt(i);
            if (touchY >= item.y - scrollOffset && touchY < item.y - scrollOffset + item.getHeight()) {
                return i;
            }
        }
        return -1;
    }
    
    public final short getScrollOffset() {
        return scrollOffset;
    }
    
    public final void setScrollOffset(int newOffset) {
        // No bounds are applied here; clampScroll can bring the value back into range.
        scrollOffset = (short) newOffset;
    }
    
    public final short getWidthField() {
        return width;
    }
    
    public final short getHeightField() {
    return height;
    }
    
    /**
     * Tests if touch point is within panel bounds; a hit stops auto-scrolling
     */
    public final void checkHit(int touchX, int touchY) {
        // A touch inside the panel, edges included, switches auto-scroll off; no method in this
        // class switches it back on.
        if (touchX >= getX() && touchX <= getX() + width && 
            touchY >= getY() && touchY <= getY() + height) {
            hit = true;
            scrollable = false;
        } else {
            hit = false;
        }
    }
    
    public final boolean isHit() {
        return hit;
    }
    
    /**
     * Constrains scroll position to valid range
     */
    public final void clampScroll() {
        // Offsets strictly between 0 and totalHeight - height are kept. A negative offset, or
        // content shorter than the panel, becomes 0, and an offset past the end becomes
        // totalHeight - height. Example: totalHeight 100, height 60, offset 50 becomes 40.
        if (scrollOffset > 0 && scrollOffset + height < totalHeight) {
            return;
        }
        if (scrollOffset < 0 || totalHeight < height) {
            scrollOffset = 0;
            return;
        } else {
            if (totalHeight > height && scrollOffset + height > totalHeight) {
                scrollOffset = (short) (totalHeight - height);
            }
        }
    }
    
    public final int getItemCount() {
        return items.size();
    }
    
    /**
     * Highlights an item and calculates its bounds for rendering
     */
    public final void selectItem(int index) {
        Element item;
        // Items with group id 0 are plain text and are not selected. Otherwise a 2-pixel box is
        // set and the index recorded.
        if ((item = getItem(index)) != null && item.getGroupId() == 0) {
            return;
        }
        
        highlightWidth = 2;
        highlightColor = 16773632;
        selectedIndex = index;
        
        item = (Element) items.elementAt(selectedIndex);
        // The box spans the full panel width. Its height is the sum of the line heights of the
        // group's consecutive TextLines, without lineSpacing.
        clipX = getX();
        clipWidth = this.width;
        clipHeight = 0;
        
        int groupId = item.getGroupId();
        int linkIndex = index;
        
        // Walk back to the first line of the selected group
        for (int i = index; i >= 0 && items.elementAt(i) instanceof TextLine && groupId == ((TextLine) items.elementAt(i)).getGroupId(); i--) {
            linkIndex = i;
        }
        
        clipY = ((TextLine) items.elementAt(linkIndex)).getY();
        
        for (; linkIndex < items.size() && items.elementAt(linkIndex) instanceof TextLine && ((TextLine) items.elementAt(linkIndex)).getGroupId() == groupId; linkIndex++) {
            TextLine line = (TextLine) items.elementAt(linkIndex);
            short lineHeight = line.lineHeight;
            clipHeight += lineHeight;
        }
    }
}
