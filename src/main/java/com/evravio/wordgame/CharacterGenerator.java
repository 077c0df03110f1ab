/*
 * Picks one random uppercase letter, accented letters included, for the default locale's language,
 * weighting each letter by a per-language frequency table. The public entry point reads the
 * default locale and hands off to one of six private generators, with English as the fallback for
 * any other language. Each generator scales a uniform draw to the range 0 to 100 and walks an
 * ascending chain of cumulative thresholds, so a letter's chance is the gap between its threshold
 * and the one before it. All generators share one static record of the previous result, which
 * forces a U right after any Q.
 */
package com.evravio.wordgame;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Generates random characters in different languages according to frequency probabilities.
 *
 */
public class CharacterGenerator
{
    /**
     * Result of the previous call in any language, shared by every caller because it is static. It
     * is null before the first call, so the first result is never forced. When it holds Q, the
     * next call returns U.
     */
    private static String lastCharacterGenerated = null;


    /**
     * Returns a letter for the current default locale, which is read again on every call, so
     * changing the default between calls switches tables at once. Each result also updates the
     * shared previous-letter state, so the order of calls matters to the Q rule.
     */
    public static String getRandomCharacter()
    {
        // Only the language code is compared, so a country variant such as German in Austria still
        // uses the German table.
        if (Locale.getDefault().getLanguage().equals(new Locale("de").getLanguage()))
        {
            return getRandomCharacter_de();
        }
        else if (Locale.getDefault().getLanguage().equals(new Locale("es").getLanguage()))
        {
            return getRandomCharacter_es();
        }
        else if (Locale.getDefault().getLanguage().equals(new Locale("fr").getLanguage()))
        {
            return getRandomCharacter_fr();
        }
        else if (Locale.getDefault().getLanguage().equals(new Locale("it").getLanguage()))
        {
            return getRandomCharacter_it();
        }
        else if (Locale.getDefault().getLanguage().equals(new Locale("pt").getLanguage()))
        {
            return getRandomCharacter_pt();
        }
        else
        {
            // Any language not matched above, English included, gets the English table.
            return getRandomCharacter_en();
        }
    }


    /**
     * Maps one uniform draw onto 26 letters. For example, a draw of 0.3 becomes 30.0, which passes
     * 26.191 but not 30.444, so D is returned; D's chance is 30.444 minus 26.191, or 4.253
     * percent.
     */
    private static String getRandomCharacter_en()
    {
        // Use english letter frequency

        String returnCharacter = null;

        // A new SecureRandom is built on each call, and nextFloat gives a value from 0 inclusive
        // up to, but not including, 1.
        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        // Scaling to percent lets the thresholds be written as cumulative percentages.
        random *= 100;

        // The thresholds must stay in ascending order. The first bound at or above the draw wins,
        // so a smaller bound placed after a larger one could never be reached. Z takes the
        // thinnest band, 0.074 percent.
        if (random <= 0.074F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 0.169F)
        {
            returnCharacter = "Q";
        }
        else if (random <= 0.319F)
        {
            returnCharacter = "X";
        }
        else if (random <= 0.472F)
        {
            returnCharacter = "J";
        }
        else if (random <= 1.244F)
        {
            returnCharacter = "K";
        }
        else if (random <= 2.222F)
        {
            returnCharacter = "V";
        }
        else if (random <= 3.714F)
        {
            returnCharacter = "B";
        }
        else if (random <= 5.643F)
        {
            returnCharacter = "P";
        }
        else if (random <= 7.617F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 9.632F)
        {
            returnCharacter = "G";
        }
        else if (random <= 11.86F)
        {
            returnCharacter = "F";
        }
        else if (random <= 14.22F)
        {
            returnCharacter = "W";
        }
        else if (random <= 16.626F)
        {
            returnCharacter = "M";
        }
        else if (random <= 19.384F)
        {
            returnCharacter = "U";
        }
        else if (random <= 22.166F)
        {
            returnCharacter = "C";
        }
        else if (random <= 26.191F)
        {
            returnCharacter = "L";
        }
        else if (random <= 30.444F)
        {
            returnCharacter = "D";
        }
        else if (random <= 36.431F)
        {
            returnCharacter = "R";
        }
        else if (random <= 42.525F)
        {
            returnCharacter = "H";
        }
        else if (random <= 48.852F)
        {
            returnCharacter = "S";
        }
        else if (random <= 55.601F)
        {
            returnCharacter = "N";
        }
        else if (random <= 62.567F)
        {
            returnCharacter = "I";
        }
        else if (random <= 70.074F)
        {
            returnCharacter = "O";
        }
        else if (random <= 78.241F)
        {
            returnCharacter = "A";
        }
        else if (random <= 87.297F)
        {
            returnCharacter = "T";
        }
        else if (random <= 100)
        {
            // The last bound is 100 and the scaled draw never exceeds it, so some branch always
            // matches and the result is never null. E gets the widest band, 12.703 percent.
            returnCharacter = "E";
        }

        // After a Q the drawn letter is discarded and U is returned instead, so the call after a Q
        // gives U. The random draw is still made either way.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // Storing the forced U as well clears the Q, so the override lasts exactly one call.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }


    /**
     * Portuguese table with 38 entries, where accented vowels and Ç count as separate letters. For
     * example, a draw of 0.9 becomes 90.0, passes every bound up to 84.361 and lands in the final
     * A band, which spans 15.639 percent.
     */
    private static String getRandomCharacter_pt()
    {
        // Use portuguese letter frequency

        String returnCharacter = null;

        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        random *= 100;

        // Y has the narrowest band, 0.006 percent, or about 6 draws in 100,000.
        if (random <= 0.006F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 0.021F)
        {
            returnCharacter = "K";
        }
        else if (random <= 0.047F)
        {
            returnCharacter = "Ü";
        }
        else if (random <= 0.084F)
        {
            returnCharacter = "W";
        }
        else if (random <= 0.156F)
        {
            returnCharacter = "À";
        }
        else if (random <= 0.274F)
        {
            returnCharacter = "Á";
        }
        else if (random <= 0.406F)
        {
            returnCharacter = "Í";
        }
        else if (random <= 0.613F)
        {
            returnCharacter = "Ú";
        }
        else if (random <= 0.886F)
        {
            returnCharacter = "X";
        }
        else if (random <= 1.162F)
        {
            returnCharacter = "Ó";
        }
        else if (random <= 1.499F)
        {
            returnCharacter = "É";
        }
        else if (random <= 1.896F)
        {
            returnCharacter = "J";
        }
        else if (random <= 2.346F)
        {
            returnCharacter = "Ê";
        }
        else if (random <= 2.816F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 3.346F)
        {
            returnCharacter = "Ç";
        }
        else if (random <= 3.908F)
        {
            returnCharacter = "Â";
        }
        else if (random <= 4.543F)
        {
            returnCharacter = "Ô";
        }
        else if (random <= 5.276F)
        {
            returnCharacter = "Ã";
        }
        else if (random <= 6.057F)
        {
            returnCharacter = "H";
        }
        else if (random <= 7.08F)
        {
            returnCharacter = "F";
        }
        else if (random <= 8.123F)
        {
            returnCharacter = "B";
        }
        else if (random <= 9.327F)
        {
            // Q spans 9.327 minus 8.123, or 1.204 percent, and every Q makes the next call return
            // U.
            returnCharacter = "Q";
        }
        else if (random <= 10.63F)
        {
            returnCharacter = "G";
        }
        else if (random <= 12.205F)
        {
            returnCharacter = "V";
        }
        else if (random <= 14.728F)
        {
            returnCharacter = "P";
        }
        else if (random <= 17.507F)
        {
            returnCharacter = "L";
        }
        else if (random <= 21.141F)
        {
            returnCharacter = "U";
        }
        else if (random <= 25.023F)
        {
            returnCharacter = "C";
        }
        else if (random <= 29.069F)
        {
            returnCharacter = "N";
        }
        else if (random <= 33.805F)
        {
            returnCharacter = "T";
        }
        else if (random <= 38.543F)
        {
            returnCharacter = "M";
        }
        else if (random <= 43.535F)
        {
            returnCharacter = "D";
        }
        else if (random <= 49.721F)
        {
            returnCharacter = "I";
        }
        else if (random <= 56.251F)
        {
            returnCharacter = "R";
        }
        else if (random <= 63.056F)
        {
            returnCharacter = "S";
        }
        else if (random <= 72.791F)
        {
            returnCharacter = "O";
        }
        else if (random <= 84.361F)
        {
            returnCharacter = "E";
        }
        else if (random <= 100)
        {
            // Everything above 84.361 returns A.
            returnCharacter = "A";
        }

        // Because the record is shared, a Q drawn here forces U on the next call even if that call
        // uses another language's table.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // Records the result, including a forced U, for the next call's Q check.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }


    private static String getRandomCharacter_de()
    {
        // Use german letter frequency

        String returnCharacter = null;

        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        random *= 100;

        if (random <= 0.018F)
        {
            // Q comes first with only 0.018 percent, yet the U rule after it still applies.
            returnCharacter = "Q";
        }
        else if (random <= 0.052F)
        {
            returnCharacter = "X";
        }
        else if (random <= 0.091F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 0.359F)
        {
            returnCharacter = "J";
        }
        else if (random <= 0.666F)
        {
            returnCharacter = "ß";
        }
        else if (random <= 1.113F)
        {
            returnCharacter = "Ä";
        }
        else if (random <= 1.650F)
        {
            returnCharacter = "Ö";
        }
        else if (random <= 2.320F)
        {
            returnCharacter = "P";
        }
        else if (random <= 3.166F)
        {
            returnCharacter = "V";
        }
        else if (random <= 4.161F)
        {
            returnCharacter = "Ü";
        }
        else if (random <= 5.295F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 6.712F)
        {
            returnCharacter = "K";
        }
        else if (random <= 8.368F)
        {
            returnCharacter = "F";
        }
        else if (random <= 10.254F)
        {
            returnCharacter = "B";
        }
        else if (random <= 12.175F)
        {
            returnCharacter = "W";
        }
        else if (random <= 14.709F)
        {
            returnCharacter = "M";
        }
        else if (random <= 17.303F)
        {
            returnCharacter = "O";
        }
        else if (random <= 20.035F)
        {
            returnCharacter = "C";
        }
        else if (random <= 23.044F)
        {
            returnCharacter = "G";
        }
        else if (random <= 26.481F)
        {
            returnCharacter = "L";
        }
        else if (random <= 30.647F)
        {
            returnCharacter = "U";
        }
        else if (random <= 35.224F)
        {
            returnCharacter = "H";
        }
        else if (random <= 40.300F)
        {
            returnCharacter = "D";
        }
        else if (random <= 46.454F)
        {
            returnCharacter = "T";
        }
        else if (random <= 52.970F)
        {
            returnCharacter = "A";
        }
        else if (random <= 59.520F)
        {
            returnCharacter = "I";
        }
        else if (random <= 66.523F)
        {
            returnCharacter = "R";
        }
        else if (random <= 73.796F)
        {
            returnCharacter = "S";
        }
        else if (random <= 83.572F)
        {
            returnCharacter = "N";
        }
        else if (random <= 100)
        {
            // E takes every draw above 83.572, which is 16.428 percent of them.
            returnCharacter = "E";
        }

        // The same Q-then-U override used by every table.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // Updates the shared record used by all six generators.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }


    /**
     * Spanish table with 33 entries, including Ñ, Ü and the acute vowels. For example, a draw of
     * 0.005 becomes 0.5, which is above 0.423 and at most 0.734, so Ñ is returned from a 0.311
     * percent band.
     */
    private static String getRandomCharacter_es()
    {
        // Use spanish letter frequency

        String returnCharacter = null;

        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        random *= 100;

        if (random <= 0.011F)
        {
            // K is the rarest letter here, at 0.011 percent.
            returnCharacter = "K";
        }
        else if (random <= 0.023F)
        {
            returnCharacter = "Ü";
        }
        else if (random <= 0.040F)
        {
            returnCharacter = "W";
        }
        else if (random <= 0.208F)
        {
            returnCharacter = "Ú";
        }
        else if (random <= 0.423F)
        {
            returnCharacter = "X";
        }
        else if (random <= 0.734F)
        {
            returnCharacter = "Ñ";
        }
        else if (random <= 1.167F)
        {
            returnCharacter = "É";
        }
        else if (random <= 1.610F)
        {
            returnCharacter = "J";
        }
        else if (random <= 2.112F)
        {
            returnCharacter = "Á";
        }
        else if (random <= 2.629F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 3.321F)
        {
            returnCharacter = "F";
        }
        else if (random <= 4.024F)
        {
            returnCharacter = "H";
        }
        else if (random <= 4.749F)
        {
            returnCharacter = "Í";
        }
        else if (random <= 5.576F)
        {
            returnCharacter = "Ó";
        }
        else if (random <= 6.453F)
        {
            // Q gets 0.877 percent here against 0.095 in the English table, so the forced U
            // follows far more often.
            returnCharacter = "Q";
        }
        else if (random <= 7.461F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 8.599F)
        {
            returnCharacter = "V";
        }
        else if (random <= 10.367F)
        {
            returnCharacter = "G";
        }
        else if (random <= 12.582F)
        {
            returnCharacter = "B";
        }
        else if (random <= 15.092F)
        {
            returnCharacter = "P";
        }
        else if (random <= 18.019F)
        {
            returnCharacter = "U";
        }
        else if (random <= 21.176F)
        {
            returnCharacter = "M";
        }
        else if (random <= 25.195F)
        {
            returnCharacter = "C";
        }
        else if (random <= 29.827F)
        {
            returnCharacter = "T";
        }
        else if (random <= 34.794F)
        {
            returnCharacter = "L";
        }
        else if (random <= 40.304F)
        {
            returnCharacter = "D";
        }
        else if (random <= 46.551F)
        {
            returnCharacter = "I";
        }
        else if (random <= 53.263F)
        {
            returnCharacter = "N";
        }
        else if (random <= 60.134F)
        {
            returnCharacter = "R";
        }
        else if (random <= 68.111F)
        {
            returnCharacter = "S";
        }
        else if (random <= 76.794F)
        {
            returnCharacter = "O";
        }
        else if (random <= 88.309F)
        {
            returnCharacter = "A";
        }
        else if (random <= 100)
        {
            // Draws above 88.309 give E, which is 11.691 percent.
            returnCharacter = "E";
        }

        // If the previous letter from any table was Q, U replaces this draw.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // A forced U is stored as well, so no chain of forced letters forms.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }


    private static String getRandomCharacter_fr()
    {
        // Use french letter frequency

        String returnCharacter = null;

        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        random *= 100;

        // Ë covers only 0 to 0.001. Because the test is inclusive, a draw of exactly 0 lands in
        // the first band of any table.
        if (random <= 0.001F)
        {
            returnCharacter = "Ë";
        }
        else if (random <= 0.006F)
        {
            returnCharacter = "Ï";
        }
        else if (random <= 0.029F)
        {
            returnCharacter = "Ô";
        }
        else if (random <= 0.078F)
        {
            returnCharacter = "K";
        }
        else if (random <= 0.129F)
        {
            returnCharacter = "Â";
        }
        else if (random <= 0.187F)
        {
            returnCharacter = "Ù";
        }
        else if (random <= 0.261F)
        {
            returnCharacter = "W";
        }
        else if (random <= 0.346F)
        {
            returnCharacter = "Ç";
        }
        else if (random <= 0.474F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 0.699F)
        {
            returnCharacter = "Ê";
        }
        else if (random <= 0.970F)
        {
            returnCharacter = "È";
        }
        else if (random <= 1.296F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 1.723F)
        {
            returnCharacter = "X";
        }
        else if (random <= 2.209F)
        {
            returnCharacter = "À";
        }
        else if (random <= 2.822F)
        {
            returnCharacter = "J";
        }
        else if (random <= 3.559F)
        {
            returnCharacter = "H";
        }
        else if (random <= 4.425F)
        {
            returnCharacter = "G";
        }
        else if (random <= 5.326F)
        {
            returnCharacter = "B";
        }
        else if (random <= 6.392F)
        {
            returnCharacter = "F";
        }
        else if (random <= 7.754F)
        {
            // Q spans 7.754 minus 6.392, or 1.362 percent.
            returnCharacter = "Q";
        }
        else if (random <= 9.258F)
        {
            returnCharacter = "É";
        }
        else if (random <= 11.096F)
        {
            returnCharacter = "V";
        }
        else if (random <= 13.617F)
        {
            returnCharacter = "P";
        }
        else if (random <= 16.585F)
        {
            returnCharacter = "M";
        }
        else if (random <= 19.845F)
        {
            returnCharacter = "C";
        }
        else if (random <= 25.355F)
        {
            returnCharacter = "D";
        }
        else if (random <= 30.811F)
        {
            returnCharacter = "L";
        }
        else if (random <= 36.409F)
        {
            returnCharacter = "O";
        }
        else if (random <= 42.720F)
        {
            returnCharacter = "U";
        }
        else if (random <= 49.413F)
        {
            returnCharacter = "R";
        }
        else if (random <= 56.508F)
        {
            returnCharacter = "N";
        }
        else if (random <= 63.752F)
        {
            returnCharacter = "T";
        }
        else if (random <= 71.281F)
        {
            returnCharacter = "I";
        }
        else if (random <= 78.917F)
        {
            returnCharacter = "A";
        }
        else if (random <= 86.865F)
        {
            returnCharacter = "S";
        }
        else if (random <= 100)
        {
            // E takes the remaining 13.135 percent.
            returnCharacter = "E";
        }

        // The shared Q-then-U override applies here too.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // Saves the returned letter, so a Q from French affects whichever table runs next.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }

    /**
     * Italian table with 31 entries, including grave-accented vowels. For example, a draw of 0.1
     * becomes 10.0, which is above 9.315 and at most 11.827, so M is returned from a 2.512 percent
     * band.
     */
    private static String getRandomCharacter_it()
    {
        // Use italian letter frequency

        String returnCharacter = null;

        SecureRandom sr = new SecureRandom();
        float random = sr.nextFloat();

        random *= 100;

        if (random <= 0.002F)
        {
            // Ò gets 0.002 percent, the smallest band in this table.
            returnCharacter = "Ò";
        }
        else if (random <= 0.005F)
        {
            returnCharacter = "X";
        }
        else if (random <= 0.014F)
        {
            returnCharacter = "K";
        }
        else if (random <= 0.025F)
        {
            returnCharacter = "J";
        }
        else if (random <= 0.045F)
        {
            returnCharacter = "Y";
        }
        else if (random <= 0.075F)
        {
            returnCharacter = "Ì";
        }
        else if (random <= 0.108F)
        {
            returnCharacter = "W";
        }
        else if (random <= 0.274F)
        {
            returnCharacter = "Ù";
        }
        else if (random <= 0.537F)
        {
            returnCharacter = "È";
        }
        else if (random <= 1.042F)
        {
            // Q spans 1.042 minus 0.537, or 0.505 percent.
            returnCharacter = "Q";
        }
        else if (random <= 1.677F)
        {
            returnCharacter = "À";
        }
        else if (random <= 2.313F)
        {
            returnCharacter = "H";
        }
        else if (random <= 3.240F)
        {
            returnCharacter = "B";
        }
        else if (random <= 4.393F)
        {
            returnCharacter = "F";
        }
        else if (random <= 5.574F)
        {
            returnCharacter = "Z";
        }
        else if (random <= 7.218F)
        {
            returnCharacter = "G";
        }
        else if (random <= 9.315F)
        {
            returnCharacter = "V";
        }
        else if (random <= 11.827F)
        {
            returnCharacter = "M";
        }
        else if (random <= 14.838F)
        {
            returnCharacter = "U";
        }
        else if (random <= 17.894F)
        {
            returnCharacter = "P";
        }
        else if (random <= 21.630F)
        {
            returnCharacter = "D";
        }
        else if (random <= 26.131F)
        {
            returnCharacter = "C";
        }
        else if (random <= 31.112F)
        {
            returnCharacter = "S";
        }
        else if (random <= 36.735F)
        {
            returnCharacter = "T";
        }
        else if (random <= 43.102F)
        {
            returnCharacter = "R";
        }
        else if (random <= 49.612F)
        {
            returnCharacter = "L";
        }
        else if (random <= 56.495F)
        {
            returnCharacter = "N";
        }
        else if (random <= 66.327F)
        {
            returnCharacter = "O";
        }
        else if (random <= 76.470F)
        {
            returnCharacter = "I";
        }
        else if (random <= 88.215F)
        {
            returnCharacter = "A";
        }
        else if (random <= 100)
        {
            // E takes the remaining 11.785 percent.
            returnCharacter = "E";
        }

        // A Q from the previous call turns this result into U.
        if (lastCharacterGenerated != null &&
                lastCharacterGenerated.equals("Q"))
        {
            returnCharacter = "U";
        }

        // Shared with the other tables through the static field.
        lastCharacterGenerated = returnCharacter;

        return returnCharacter;
    }
}
