import com.taldaza.parser.KeyValueLogParser;
import com.taldaza.parser.exception.IllegalCharacterException;

import java.util.Map;

/**
 * Parses the first argument and prints each key and value, one pair a line.
 */
public class ParseExample {
    public static void main(String[] args) {
        try {
            Map<String, String> pairs = new KeyValueLogParser(args[0]).parse();
            for (Map.Entry<String, String> pair : pairs.entrySet()) {
                System.out.println(pair.getKey() + "=" + pair.getValue());
            }
        } catch (IllegalCharacterException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
