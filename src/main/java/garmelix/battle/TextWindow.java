/*
 * Holds one full-screen text window: its kind, title, action and index, plus a RichTextPanel sized
 * to the canvas with 20-pixel side margins. The panel is placed 25 pixels down when a title is
 * given, 20 otherwise, and filled once with the text in the normal font.
 */
package garmelix.battle;

import garmelix.common.Action;
import garmelix.core.Font;

final class TextWindow {
    int x;
    int y;
    int width;
    int height; 
    public byte kind;
    public String title;
    public RichTextPanel textPanel;
    public Action listener;
    public int index;    
    Font font;
    

    boolean visible = true;
    
    public TextWindow(byte kind,String title,String text,Action listener,int index){
        font = GameState.FONT_NORMAL;
        this.kind=kind;
        this.title=title;
        this.x = GameCanvas.getX();
        this.y = GameCanvas.getY();
        this.width = GameCanvas.canvas.getWidth();
        this.height = GameCanvas.canvas.getHeight();
        short textY = (short)(this.y + ((this.title != null && !this.title.equals("")) ? 25 : 20));        
        this.textPanel = new RichTextPanel((short)(this.x+20),(short)(textY),
                (short)(this.width-40),(short)(this.height-10-(textY - this.y)-10), true,false);        
        this.textPanel.addText(text, font,false, -1);
        this.listener = listener;
        this.index = index;
    }    
    
}
