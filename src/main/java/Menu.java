/*
 * Keeps a list of captions with a selected index and a first visible row, top. setItems builds the
 * captions, sizes the box from the font and calls reset, which picks the first enabled caption.
 * selectPrevious, selectNext and reset end in scroll, which shifts top so the selected row stays
 * among the rows shown. paint draws only the captions from top to top + rows - 1.
 * MainCanvas.fontRenderer must be set before setItems, replaceItem or paint.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A box of captions showing at most rows of them, scrolled so that the selected one stays in
 * view. Disabled captions are skipped by the selection and drawn dimmed.
 */
public class Menu
{
    public Caption items[];
    public int selected;
    public int width;
    public int height;
    
    private int rows;
    private int top;
    private int background;
    private int highlight;
    
    public Menu(int rows, int background, int highlight)
    {
        this.rows = rows;
        this.background = background;
        this.highlight = highlight;
    }
    
    /**
     * Three pixels more than the font's line height, so a font with lineHeight 8 gives 11-pixel
     * rows.
     */
    private static int rowHeight()
    {
        return MainCanvas.fontRenderer.lineHeight + 3;
    }
    
    public void setItems(String texts[])
    {
        items = new Caption[texts.length];
        width = 0;
        
        for(int n = 0; n < texts.length; n++)
        {
            items[n] = new Caption(texts[n]);
            // The widest caption plus 8 pixels; paint adds 9 more for the box.
            width = Math.max(width, MainCanvas.fontRenderer.stringWidth(texts[n]) + 8);
        }
        
        // Only up to rows rows count, plus 4 for the border: rows 4, six captions and 11-pixel
        // rows give 4 * 11 + 4 = 48.
        height = Math.min(rows, items.length) * rowHeight() + 4;
        reset();
    }
    
    public void setEnabled(String text, boolean enabled)
    {
        for(int n = items.length; n-- != 0;)
            if(items[n].text.equals(text))
                items[n].enabled = enabled;
        
        // The selection never rests on a disabled caption.
        if(!items[selected].enabled)
            reset();
    }
    
    public void replaceItem(String text, String replacement)
    {
        for(int n = items.length; n-- != 0;)
            if(items[n].text.equals(text))
            {
                items[n].text = replacement;
                // width only grows, so a shorter replacement leaves the box as wide as before.
                width = Math.max(width, MainCanvas.fontRenderer.stringWidth(replacement) + 8);
            }
    }
    
    /**
     * Selects the first enabled caption and scrolls to the top.
     */
    public void reset()
    {
        top = 0;
        selected = 0;
        
        // Stops at the last caption, so when none is enabled the selection ends there.
        while(selected < items.length - 1 && !items[selected].enabled)
            selected++;
        
        scroll();
    }
    
    public void selectPrevious()
    {
        // Looks upward from the caption above; with no enabled one above, the selection stays
        // where it was.
        for(int n = selected; n-- != 0;)
            if(items[n].enabled)
            {
                selected = n;
                break;
            }
        
        scroll();
    }
    
    public void selectNext()
    {
        for(int n = selected + 1; n < items.length; n++)
            if(items[n].enabled)
            {
                selected = n;
                break;
            }
        
        scroll();
    }
    
    private void scroll()
    {
        // Example: rows 4, top 0 and selected 5 give top 2, showing captions 2 to 5.
        if(selected < top)
            top = selected;
        else if(selected >= top + rows)
            top = selected - rows + 1;
    }
    
    /**
     * The box is width + 9 pixels wide; arrows at its right edge show that more captions lie above
     * or below.
     */
    public void paint(Graphics g, int x, int y)
    {
        int rowHeight = rowHeight();
        
        MainCanvas.drawPanel(g, x, y, width + 9, height);
        
        for(int n = top; n < items.length && n < top + rows; n++)
        {
            int rowY = y + 2 + (n - top) * rowHeight;
            
            g.setColor(n == selected ? highlight : background);
            g.fillRect(x + 2, rowY, width + 5, rowHeight);
            MainCanvas.fontRenderer.drawString(g, items[n].text, x + 4, rowY + 2, Graphics.TOP | Graphics.LEFT);
            
            if(!items[n].enabled)
            {
                g.setColor(n == selected ? highlight : background);
                
                // Lines in the row color over every second pixel row, starting one below the row's
                // top, stripe out the text.
                for(int line = rowY + 1; line < rowY + rowHeight; line += 2)
                    g.drawLine(x + 2, line, x + width + 6, line);
            }
        }
        
        g.setColor(0xFFFFFF);
        
        if(top > 0)
            g.fillTriangle(x + width + 3, y + 6, x + width + 7, y + 6, x + width + 5, y + 3);
        
        if(top + rows < items.length)
            g.fillTriangle(x + width + 3, y + height - 6, x + width + 7, y + height - 6, x + width + 5, y + height - 3);
    }
}
