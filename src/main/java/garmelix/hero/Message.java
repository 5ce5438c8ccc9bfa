package garmelix.hero;

import garmelix.common.Strings;

/**
 * An item whose state, index and flags are packed into one int.
 */
public final class Message {
  // Bits 24-31: flags, bits 8-23: index, bits 0-7: state.
  // Flag bits: 0x80 visible, 0x40 active, 0x10 text set, 0x08 options set,
  // 0x04 selected.
  public int flags;

  public String[] options;
  public int[] values;
  public short selectedIndex;
  public short index;
  public String text;
  public short[] widths;
  
/**
 * Extracts the index stored in packed flags.
 * @param action packed flags.
 * @return the index in bits 8 to 23.
 */
  public static final short getIndex (int action) {
    // The arithmetic shift moves flags into bits 16-23 and above, and the short cast drops them.
    // For example, 0xC0012305 gives 0x0123.
    return (short) (action >> 8);
  }
  
/**
 * Stores a short in bits 8 to 23.
 * @param action packed flags.
 * @param value index to store.
 * @return the updated flags.
 */
  private static final int withShort (int action, short value) {
    // Clears bits 8-23 before OR-ing, so a previous index never mixes with the new one.
    return (action & ~(0xffff << 8)) | (value << 8);
  }
  
/**
 * Sets or clears flag bits in the top byte.
 * @param action packed flags.
 * @param on whether the bits are set or cleared.
 * @param position bits within the top byte.
 * @return the updated flags.
 */
  private static final int withFlag (int action, boolean on, byte position) {
    if (on) {
      return action | position << 24;
    } else {
      return action & ~(position << 24);
    }
  }

/**
 * Packs an index and a state.
 * @param index index stored in bits 8 to 23.
 * @param state state stored in the low byte.
 * @return integer built from arguments.
 */
  public static final int pack (short index, byte state) {
    int value = 0;

    value = value & ~0xff | state;

    value = withShort(value, index);

    return value;
  }

  public Message(byte state) {
    // Prepare an item with an assigned state.
    flags = flags & ~0xff | state;
    flags = withShort(flags, StateCodes.labelOf(state));
    // (byte) -128 is the 0x80 visible bit; its sign-extended upper bits shift out past bit 31.
    flags = withFlag(flags, true, (byte) -128);

    flags = withFlag(flags, true, (byte) 64);
  }

  public Message(byte state, short index) {
    // Prepare an item with an assigned state.
    flags = flags & ~0xff | state;
    flags = withShort(flags, index);
    flags = withFlag(flags, true, (byte) -128);

    flags = withFlag(flags, true, (byte) 64);
  }

/**
 * Constructs an item from packed flags.
 */
  public Message (int id) {
    // The int is stored unchanged, so visible and active are set only if the caller packed them.
    flags = id;
  }

  public final boolean isVisible () {
    // The shift is arithmetic, so the top bits copy bit 31; the result equals ~0x7f (0xFFFFFF80)
    // only when the visible bit 0x80 is set.
    if ((flags >> 24 & ~0x7f) == ~0x7f) {
      return true;
    }
    
    return false;
  }
  
  public final void setVisible (boolean on) {
    flags = withFlag(flags, on, (byte) -128);
  }
  
/**
 * Checks whether that item is active.
 * @return
 */
  public final boolean isActive () {
    if ((flags >> 24 & 0xff & 0x40) == 0x40) {
      return true;
    }
    
    return false;
  }

  public final void setActive (boolean on) {
    flags = withFlag(flags, on, (byte) 64);
  }
  
/**
 * Checks whether that item has text.
 * @return
 */
  public final boolean hasText () {
    if ((flags >> 24 & 0xff & 0x10) == 0x10) {
      return true;
    }
    
    return false;
  }

  public final byte getState () {
    // The cast keeps only the low byte, which is the state.
    return (byte) flags;
  }
  
/**
 * Looks up the string for the index stored in the flags.
 * @return text.
 */
  public final String getText () {
    // The string comes from Strings by the packed index, and the text field stored by setText is
    // not used here.
    return Strings.get(getIndex(flags));
  }
  
/**
 * Assigns the text and sets the text flag.
 * @param text
 */
  public final void setText (String text) {
    this.text = text;

    flags = withFlag(flags, true, (byte) 16);
  }

/**
 * Assigns the options and sets the options flag.
 * @param options
 */
  public final void setOptions (String[] options) {
    this.options = options;

    flags = withFlag(flags, true, (byte) 8);
  }
/**
 * Stores an index in the flags.
 * @param index
 */
  public final void setLabel (short index) {
    flags = withShort(flags, index);
  }

  public final boolean hasOptions () {
    if ((flags >> 24 & 0xff & 0x08) == 0x08) {
      return true;
    }
    
    return false;
  }

/**
 * Checks whether that item is selected.
 * @return
 */
  public final boolean isSelected () {
    if ((flags >> 24 & 0xff & 0x04) == 0x04) {
      return true;
    }
    
    return false;
  }
  
  public final void setSelected (boolean on) {
    flags = withFlag(flags, on, (byte) 4);
  }

  // state-30 keys: the request code, the reply it awaits, the byte sent first
  public short command;
  public short responseCode;
  public byte argument;

/**
 * Sets or clears the right-aligned flag (0x20): the bar draws the label at the right of its cell.
 * @param on
 */
  public final void setRightAligned (boolean on) {
    flags = withFlag(flags, on, (byte) 32);
  }

  public final boolean isRightAligned () {
    return (flags >> 24 & 0x20) == 0x20;
  }
}
