/*
 * Holds an optional red, green and blue value and converts between it and CSS-style hex strings.
 * Components may be null or out of range; isValid requires all three in 0..255, and both hex
 * writers return null otherwise. parse reads three or six hex digits with an optional leading '#',
 * decoding each digit with getCharAsInt. Equality and hashCode treat a null component as -1.
 */
package de.obvetec.util;

import java.text.ParseException;

public final class RGBColor implements ContainerType
{
	/**
	 * Null means unset; isEmpty is true only when all three are null.
	 */
	private Integer red;
    private Integer green;
	private Integer blue;

	public RGBColor()
	{
        // nothing to do
	}
    
	public RGBColor(int red, int green, int blue)
	{
		this.red = Integer.valueOf(red);
        this.green = Integer.valueOf(green);
		this.blue = Integer.valueOf(blue);
	}
    
    public Integer getRed()
    {
        return red;
    }

    public void setRed(Integer red)
    {
        this.red = red;
    }

    public Integer getGreen()
    {
        return green;
    }

    public void setGreen(Integer green)
    {
        this.green = green;
    }

    public Integer getBlue()
    {
        return blue;
    }

    public void setBlue(Integer blue)
    {
        this.blue = blue;
    }

	@Override
    public boolean equals(Object obj)
	{
		// Null components compare as -1, so two colors with the same components unset are equal.
		if(obj instanceof RGBColor)
		{
			RGBColor color = (RGBColor) obj;

			return  valueAsInt(red)   == valueAsInt(color.red)   &&
					valueAsInt(green) == valueAsInt(color.green) &&
					valueAsInt(blue)  == valueAsInt(color.blue);
		}
		else
		{
			return false;
		}
	}

	@Override
    public int hashCode()
	{
        // For valid values this packs the components as 0xRRGGBB, e.g. (255,128,0) gives 0xFF8000,
        // which toFullHexString relies on.
        return (valueAsInt(red) * 256 + valueAsInt(green)) * 256 + valueAsInt(blue);
	}

    private static int valueAsInt(Integer colorValue)
    {
        return colorValue == null ? -1 : colorValue.intValue();
    }

    @Override
    public String toString()
    {
        return "RGB(" + getRed() + ", " + getGreen() + ", " + getBlue() + ")";
    }
    
    @Override
    public boolean isEmpty()
    {
        return red == null && green == null && blue == null;
    }

    public boolean isValid()
    {
        return isValidValue(red) && isValidValue(green) && isValidValue(blue);
    }

    private boolean isValidValue(Integer colorValue)
    {
        return colorValue != null && colorValue >= 0 && colorValue <= 255;
    }

    /** converts to a hex color code of '#' followed by six hex digits, or null if the color is not valid */
    public String toFullHexString()
    {
        if (!isValid())
        {
            return null;
        }
        else
        {
            // For (0,0,255) the hash is 255, hex "ff", padded to "#0000ff"; this form stays lower
            // case.
            String s = Integer.toHexString(this.hashCode());
            return "#" + Strings.newString('0', 6 - s.length()) + s;
        }
    }
    
    /** converts to an upper case hex color code, using the short form where possible, e.g. #000 = black or #FF8000 = orange */
    public String toHexString()
    {
        if (!isValid())
        {
            return null;
        }
        else
        {
            StringBuilder hex = new StringBuilder(7);
            hex.append('#');
            // Padded to two hex digits, so a zero component can take the short form too.
            String red = Integer.toHexString(0x100 | this.red).substring(1);
            String green = Integer.toHexString(0x100 | this.green).substring(1);
            String blue = Integer.toHexString(0x100 | this.blue).substring(1);
            
            // For example, (255,136,17) gives #F81, (255,136,0) gives #F80 and (255,128,0) gives
            // #FF8000.
            boolean shortForm = red.charAt(0) == red.charAt(1) && green.charAt(0) == green.charAt(1) && blue.charAt(0) == blue.charAt(1);

            if (shortForm)
            {
                hex.append(red.charAt(0));
                hex.append(green.charAt(0));
                hex.append(blue.charAt(0));
            }
            else 
            {
                hex.append(red);
                hex.append(green);
                hex.append(blue);
            }
            // Integer.toHexString yields lower-case digits, hence the final toUpperCase.
            return hex.toString().toUpperCase();
        }
    }
    
    /**
     * Null in, null out; any other string must be valid hex or a ParseException is thrown.
     */
    public static RGBColor parse(String colorString) throws ParseException
    {
        return (colorString == null) ? null : parseHexString(colorString);
    }

    private static RGBColor parseHexString(String hexString) throws ParseException
    {
        RGBColor color;
        if (hexString == null)
        {
            color = null;
        }
        else
        {
            color = new RGBColor();
            int offset = 0;
            if (hexString.startsWith("#"))
            {
                // pass hexadecimal identifier
                offset++;
            }
            // The length picks the form; "#FF8000" has 7 = 6 + 1 characters and gives 255, 128 and
            // 0.
            if (hexString.length() == 6 + offset)
            {
                // hex format - 2 characters per color
                color.setRed(getCharAsInt(hexString, offset) * 16 + getCharAsInt(hexString, offset + 1));
                color.setGreen(getCharAsInt(hexString, offset + 2) * 16 + getCharAsInt(hexString, offset + 3));
                color.setBlue(getCharAsInt(hexString, offset + 4) * 16 + getCharAsInt(hexString, offset + 5));
            }
            else
            {
                // hex format - same character for each color
                if (hexString.length() != 3 + offset)
                {
                    // The error offset is the index just after an optional '#'.
                    throw new ParseException("Invalid length of color string '" + hexString + "'.", offset);
                }

                // Multiplying by 17 repeats the digit, so "#F81" gives 15*17 = 255, 8*17 = 136 and
                // 1*17 = 17.
                color.setRed(getCharAsInt(hexString, offset) * 17);
                color.setGreen(getCharAsInt(hexString, offset + 1) * 17);
                color.setBlue(getCharAsInt(hexString, offset + 2) * 17);
            }
        }
        return color;
    }

    /**
     * Accepts 0-9 and A-F in either case; any other character throws a ParseException carrying its
     * index.
     */
    public static int getCharAsInt(String hexString,int offset) throws ParseException
    {
        int i;
        char c = hexString.charAt(offset);
        if (c >= '0' && c <= '9')
        {
            i = c - '0';
        }
        else
        {
            i = switch (c)
            {
                case 'A', 'a' -> 10;
                case 'B', 'b' -> 11;
                case 'C', 'c' -> 12;
                case 'D', 'd' -> 13;
                case 'E', 'e' -> 14;
                case 'F', 'f' -> 15;
                default -> throw new ParseException("Invalid hexadecimal character '" + c + "'.", offset);
            };
        }
        return i;
    }

}
