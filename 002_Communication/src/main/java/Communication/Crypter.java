/*
 * Turns a string into its scrambled form and back through one routine, Decode being Encode, and
 * keeps every result in a static HashMap keyed by the input text so that repeat calls skip the
 * work.
 */
package Communication;

import java.util.HashMap;

class Crypter
{
    private static final int __PreKey = 5;

    private static final HashMap<String, String> __Cache = new HashMap<String, String>();

    // Reverses the text and XORs each char with the key; applying it twice restores the input
    static final String Encode(String text)
    {

        if (text == null)
        {
            throw new IllegalArgumentException("text");
        }

        // The cache holds one entry per distinct input for the life of the process and is never
        // cleared; a hit returns the stored string.
        String result = __Cache.get(text);

        if (result != null)
        {
            return result;
        }


        StringBuilder resultBuilder = new StringBuilder(text);

        for (int i = 0; i < text.length(); i++)
        {
            // The builder starts as a copy of text, so its length matches and every position is
            // overwritten. Example: "ab" becomes "gd", since 'b' (0x62) XOR 5 is 'g' at position 0
            // and 'a' (0x61) XOR 5 is 'd' at position 1.
            resultBuilder.setCharAt(text.length() - i - 1, (char) ((int) text.charAt(i) ^ __PreKey));
        }

        result = resultBuilder.toString();

        __Cache.put(text, result);

        return result;
    }

    static final String Decode(String text)
    {
        return Encode(text);
    }

}
