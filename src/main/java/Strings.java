/*
 * Reads the whole resource into bytes, decodes them as UTF-8, counts the newlines to size texts
 * and then cuts the text at each newline. Text after the last newline is not stored, and an
 * exception leaves texts as far as it got.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's texts, one per line of a UTF-8 resource. A backslash followed by n inside a line
 * stands for a line break.
 */
public class Strings
{
    public static String texts[];
    
    public static void load(String path)
    {
        try
        {
            InputStream in = Strings.class.getResourceAsStream(path);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            
            for(int b; (b = in.read()) >= 0;)
                data.write(b);
            
            in.close();
            
            String text = new String(data.toByteArray(), "UTF-8");
            int count = 0;
            
            for(int n = text.indexOf('\n'); n >= 0; n = text.indexOf('\n', n + 1))
                count++;
            
            texts = new String[count];
            int start = 0;
            
            for(int n = 0; n < count; n++)
            {
                int end = text.indexOf('\n', start);
                StringBuffer line = new StringBuffer(text.substring(start, end));
                
                // Scans backward from the next-to-last character, so deleting an n does not shift
                // pairs still to be checked; a backslash-n pair between a and b becomes a single
                // line break.
                for(int c = line.length() - 1; c-- > 0;)
                    if(line.charAt(c) == '\\' && line.charAt(c + 1) == 'n')
                    {
                        line.deleteCharAt(c + 1);
                        line.setCharAt(c, '\n');
                    }
                
                texts[n] = line.toString();
                start = end + 1;
            }
        }
        catch(Exception e){}
    }
}
