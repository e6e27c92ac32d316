/*
 * Checks I2PSamCommand's line format both ways: building a line from a command, and parsing a line
 * back into an equal command. Malformed input must throw IllegalArgumentException.
 */
package valdenia.friendcode.sam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class I2PSamCommandTest {
    @Test
    void quotedAndEscapedValuesRoundTrip() {
        I2PSamCommand command = new I2PSamCommand("SESSION", "CREATE",
                ImmutableMap.of("ID", "a b", "TEXT", "say \"hi\" \\", "PUB", "abc==", "EMPTY", ""));
        String line = command.buildCommandLine();
        // Values with spaces, quotes or backslashes are quoted, with backslash escapes. Plain
        // values and empty values are written bare, as in EMPTY=.
        assertEquals("SESSION CREATE ID=\"a b\" TEXT=\"say \\\"hi\\\" \\\\\" PUB=abc== EMPTY=", line);
        assertEquals(command, I2PSamCommand.parse(line));
    }

    @Test
    void parsesRepliesAndPing() {
        assertEquals(Map.of("RESULT", "OK", "MESSAGE", "a b", "FLAG", ""),
                I2PSamCommand.parse("HELLO REPLY RESULT=OK MESSAGE=\"a b\" FLAG").parameters());
        assertEquals(new I2PSamCommand("PING", "some text"), I2PSamCommand.parse("PING some text"));
        // An empty line parses to null, which getCommand skips while it reads.
        assertNull(I2PSamCommand.parse(""));
    }

    @Test
    void rejectsMalformedCommands() {
        // Rejected cases: a leading space, a missing opcode, an unclosed quote, text after a
        // closing quote, a trailing backslash, a bare quote, and a newline.
        for (String line : List.of(" HELLO", "A=B", "X Y K=\"open", "X Y K=\"a\"b", "X Y K=a\\", "X Y K=a\"b", "X\nY")) {
            assertThrows(IllegalArgumentException.class, () -> I2PSamCommand.parse(line), line);
        }
        // PING takes no parameters. A value with a newline would split the line, so it is refused
        // as well.
        assertThrows(IllegalArgumentException.class, () -> new I2PSamCommand("PING", "x", Map.of("A", "B")));
        assertThrows(IllegalArgumentException.class, () -> new I2PSamCommand("X", "Y", Map.of("A", "b\nc")));
    }
}
