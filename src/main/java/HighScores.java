/**
 * Keeps score tables for each group, one name and score per level name, plus a group and slot
 * cursor that menus move and Game reads when a round ends. The groupNames array is filled from
 * Strings.texts when the class loads, and reset, run from the static block, opens only group 0
 * with four slots and fills default names with zero scores. visibleGroups hides the last group
 * until unlockedGroups reaches groupCount - 1, and nextSlot stops at both groupSizes and the level
 * count. For name entry, setName loads the characters, nextChar and prevChar cycle space, 0 to 9
 * and A to Z, and commitChar writes the current character and moves the cursor forward with
 * wraparound.
 */
public class HighScores
{
    private static final String groupNames[] = new String[]
    {
        Strings.texts[0],
        Strings.texts[1],
        Strings.texts[2],
        Strings.texts[3]
    };
    
    private static final short slotOffsets[] = new short[]
    {
        0, 4, 9, 14
    };
    
    public static final String levelNames[][] = new String[][]
    {
        {
            Strings.texts[56],
            Strings.texts[57],
            Strings.texts[58],
            Strings.texts[59]
        },
        {
            Strings.texts[61],
            Strings.texts[62],
            Strings.texts[63],
            Strings.texts[64],
            Strings.texts[65]
        },
        {
            Strings.texts[66],
            Strings.texts[67],
            Strings.texts[68],
            Strings.texts[69],
            Strings.texts[70]
        },
        {
            Strings.texts[71],
            Strings.texts[72],
            Strings.texts[73],
            Strings.texts[74],
            Strings.texts[75]
        }
    };
    
    public static short continueGroup;
    public static short continueSlot;
    public static short groupIndex;
    public static short slotIndex;
    public static short unlockedGroups;
    
    public static int groupSizes[];
    public static final int groupCount = groupNames.length;
    
    public static String[][] names;
    public static int[][] scores;
    public static char[] nameChars;
    
    public static int currentChar;
    public static int cursor;
    
    static
    {
        reset();
    }
    
    public static void reset()
    {
        groupSizes = new int[groupCount];
                
        for(int n = groupCount; n-- != 0;)
            groupSizes[n] = 0;
        
        groupSizes[0] = 4;
        unlockedGroups = 0;
        slotIndex = 0;
        groupIndex = 0;
        continueGroup = -1;
        
        scores = new int[groupCount][];
        names = new String[groupCount][];
        
        for(int g = groupCount; g-- != 0;)
        {
            int slots = levelNames[g].length;
            scores[g] = new int[slots];
            names[g] = new String[slots];
            
            for(int n = slots; n-- != 0;)
            {
                switch(n % 4)
                {
                    case 0:
                        names[g][n] = "ACE";
                        break;
                    case 1:
                        names[g][n] = "MAX";
                        break;
                    case 2:
                        names[g][n] = "ZED";
                        break;
                    case 3:
                        names[g][n] = "RAY";
                        break;
                }
                
                scores[g][n] = 0;
            }
        }
        
        nameChars = new char[5];
    }
    
    public static String groupName()
    {
        return groupNames[groupIndex];
    }
    
    public static int slotPosition()
    {
        return slotOffsets[groupIndex] + slotIndex;
    }
    
    public static String slotName()
    {
        return levelNames[groupIndex][slotIndex];
    }
    
    public static int visibleGroups()
    {
        return unlockedGroups < groupCount - 1 ? groupCount - 1 : groupCount;
    }
    
    public static int slotsInGroup()
    {
        return levelNames[groupIndex].length;
    }
    
    public static int groupSizeAt()
    {
        return groupSizes[groupIndex];
    }
    
    public static boolean hasNextSlot()
    {
        return slotIndex < levelNames[groupIndex].length - 1;
    }
    
    public static boolean unlockNextGroup()
    {
        if(groupIndex < groupCount - 1)
        {
            if(groupIndex == unlockedGroups && unlockedGroups < groupCount - 1)
                unlockedGroups++;
            
            return true;
        }
        
        return false;
    }
    
    public static boolean nextGroup()
    {
        if(groupIndex < visibleGroups() - 1)
        {
            groupIndex++;
            return true;
        }
        
        return false;
    }
    
    public static boolean prevGroup(boolean apply)
    {
        if(groupIndex > 0)
        {
            if(apply)
                groupIndex--;
            
            return true;
        }
        
        return false;
    }
    
    public static boolean nextSlot()
    {
        if(slotIndex < groupSizes[groupIndex] && slotIndex < levelNames[groupIndex].length - 1)
        {
            slotIndex++;
            return true;
        }
        
        return false;
    }
    
    public static boolean prevSlot()
    {
        if(slotIndex > 0)
        {
            slotIndex--;
            return true;
        }
        
        return false;
    }
    
    public static void setName(String name)
    {
        cursor = 0;
        nameChars = name.toCharArray();
        currentChar = nameChars[0];
    }
    
    public static void setScore(String name, int score)
    {
        names[groupIndex][slotIndex] = name;
        scores[groupIndex][slotIndex] = score;
    }
    
    public static String nameAt(int slot)
    {
        return names[groupIndex][slot];
    }
    
    public static int currentScore()
    {
        return scores[groupIndex][slotIndex];
    }
    
    public static int scoreAt(int slot)
    {
        return scores[groupIndex][slot];
    }
    
    public static void nextChar()
    {
        if(currentChar == ' ')
            currentChar = '0';
        else if(currentChar == '9')
            currentChar = 'A';
        else if(currentChar == 'Z')
            currentChar = ' ';
        else
            currentChar++;
    }
    
    public static void prevChar()
    {
        if(currentChar == ' ')
            currentChar = 'Z';
        else if(currentChar == '0')
            currentChar = ' ';
        else if(currentChar == 'A')
            currentChar = '9';
        else
            currentChar--;
    }
    
    public static void commitChar()
    {
        nameChars[cursor] = (char) currentChar;
        
        if(++cursor == nameChars.length)
            cursor = 0;
        
        currentChar = nameChars[cursor];
    }
}
