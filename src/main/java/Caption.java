/**
 * Holds a line of display text with an on/off flag that starts switched on.
 */
public class Caption
{
    public String text;
    public boolean enabled;
    
    public Caption(String text)
    {
        this.text = text;
        this.enabled = true;
    }
}
