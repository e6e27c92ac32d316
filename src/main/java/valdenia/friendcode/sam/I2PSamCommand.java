package valdenia.friendcode.sam;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * I2P SAM Command.
 * <p>
 * This is mostly just a data container but there's some convenience code for
 * marshalling/unmarshalling the escaping format.
 * @param name the top-level command name, such as HELLO
 * @param opcode the opcode within that top-level command, such as VERSION
 * @param parameters key=value parameters
 */
record I2PSamCommand(String name, String opcode, Map<String, String> parameters) {
	/**
	 * A command is one line on the wire, so an embedded newline would split it into two commands.
	 * The opcode may be null. ImmutableMap.copyOf also rejects null keys and values.
	 */
	public I2PSamCommand {
		parameters = ImmutableMap.copyOf(parameters);

		if (name.contains("\n")
				|| (opcode != null && opcode.contains("\n"))
				|| parameters.entrySet().stream().anyMatch(arg -> arg.getKey().contains("\n")
				|| arg.getValue().contains("\n"))) {
			throw new IllegalArgumentException("commands may not contain embedded newlines");
		}
		if (name.isEmpty()) {
			throw new IllegalArgumentException("name must not be empty");
		}
		if (parameters.containsKey("")) {
			throw new IllegalArgumentException("parameter key must not be empty");
		}
		// PING and PONG carry free text in the opcode instead of in parameters.
		if ((name.equals("PING") || name.equals("PONG")) && !parameters.isEmpty()) {
			throw new IllegalArgumentException("PING/PONG does not accept parameters");
		}
	}


	/**
	 * Creates a new command with no parameters.
	 */
	public I2PSamCommand(String name, String opcode) {
		this(name, opcode, ImmutableMap.of());
	}

	/**
	 * Converts this command to a SAM-formatted command line.
	 */
	public String buildCommandLine() {
		StringBuilder sb = new StringBuilder();
		sb.append(escape(this.name, false));
		if (this.opcode != null) {
			sb.append(' ');
			// The PING/PONG text is written raw. This matches parse, which takes the rest of the
			// line verbatim.
			if (this.name.equals("PING") || this.name.equals("PONG")) {
				sb.append(this.opcode);
			} else {
				sb.append(escape(this.opcode, false));
			}
		}
		// Parameters are written in insertion order, which ImmutableMap keeps.
		for (Map.Entry<String, String> argument : this.parameters.entrySet()) {
			sb.append(' ');
			sb.append(escape(argument.getKey(), false));
			sb.append('=');
			sb.append(escape(argument.getValue(), true));
		}
		return sb.toString();
	}

	/**
	 * Parses a single line of parameters from a SAM message.
	 * @return the parsed command, or <code>null</code> if the command line is empty
	 */
	public static I2PSamCommand parse(String commandLine) {
		// An empty line yields null, so callers must check for it.
		if (commandLine.isEmpty()) {
			return null;
		}

		if (commandLine.contains("\n")) {
			throw new IllegalArgumentException("commandLine may not contain embedded newlines");
		}
		StringBuilder rawParams = new StringBuilder(commandLine);

		int index = nextToken(rawParams);
		String name = rawParams.substring(0, index);

		// A single token becomes a command with a null opcode.
		if (index == rawParams.length()) {
			// PING command or user error, no subcommand available
			return new I2PSamCommand(name, null);
		}

		// The name must be followed by a space. A line starting with a space, or like "A=B", is
		// rejected.
		if (name.isEmpty() || rawParams.charAt(index) != ' ') {
			throw new IllegalArgumentException("commandLine must start with a command");
		}

		rawParams.delete(0, index + 1);

		// Special case for PING or PONG.
		if (name.equals("PING") || name.equals("PONG")) {
			return new I2PSamCommand(name, rawParams.toString());
		}

		index = nextToken(rawParams);
		String opcode = rawParams.substring(0, index);
		if (opcode.isEmpty()) {
			throw new IllegalArgumentException("expected subcommand");
		}

		if (index == rawParams.length()) {
			return new I2PSamCommand(name, opcode);
		}

		if (rawParams.charAt(index) != ' ') {
			throw new IllegalArgumentException("expected subcommand");
		}

		rawParams.delete(0, index + 1);
		ImmutableMap.Builder<String, String> params = ImmutableMap.builder();

		while (!rawParams.isEmpty()) {
			index = nextToken(rawParams);
			String key = rawParams.substring(0, index);
			if (key.isEmpty()) {
				throw new IllegalArgumentException("expected parameter key");
			}

			// A bare key at the end gets an empty value, e.g. "X Y K" gives K="".
			if (index == rawParams.length()) {
				// If I were a bad person, I'd make this case throw an exception
				// that yells at people for putting a space between their keys
				// and their values.
				params.put(key, "");
				rawParams.setLength(0);
				break;
			}

			// A key followed by a space gets an empty value. In "X Y K V", V is then parsed as
			// another key.
			if (rawParams.charAt(index) == ' ') {
				// Also throw the exception because dammit this is such bad code.
				params.put(key, "");
				rawParams.delete(0, index + 1);
				continue;
			}

			if (rawParams.charAt(index) != '=') {
				throw new IllegalArgumentException("expected parameter key");
			}

			rawParams.delete(0, index + 1);
			if (rawParams.length() == 0) {
				params.put(key, "");
				continue;
			}

			// Quoted value: a backslash is dropped and keeps the next character. A quote or \r
			// ends the value, and the closing quote must be followed by a space or the end of the
			// line.
			if (rawParams.charAt(0) == '"') {
				rawParams.deleteCharAt(0);
				index = 0;
				for (; index < rawParams.length(); index++) {
					int c = rawParams.charAt(index);
					if (c == '\r' || c == '"') {
						break;
					} else if (c == '\\') {
						rawParams.deleteCharAt(index);
						if (index == rawParams.length()) {
							throw new IllegalArgumentException("unterminated escape");
						}
					}
				}

				if (index == rawParams.length()) {
					throw new IllegalArgumentException("unterminated quote");
				}

				if (rawParams.charAt(index) != '"') {
					throw new IllegalArgumentException("malformed quote");
				}
				String value = rawParams.substring(0, index);
				params.put(key, value);
				if (index + 1 == rawParams.length()) {
					rawParams.delete(0, index + 1);
				} else if (rawParams.charAt(index + 1) == ' ') {
					rawParams.delete(0, index + 2);
				} else {
					throw new IllegalArgumentException("malformed quote");
				}
			} else {
				// nextToken stops at '=', so an unquoted value containing '=' goes on with a scan
				// that does not stop at '='. For example "PUB=abc==" gives PUB="abc==".
				index = nextToken(rawParams);

				if (index == rawParams.length()) {
					String value = rawParams.substring(0, index);
					params.put(key, value);
					rawParams.delete(0, index);
				} else if (rawParams.charAt(index) == '=') {
					for (; index < rawParams.length(); index++) {
						int c = rawParams.charAt(index);
						if (c == ' ' || c == '\t' || c == '\f' || c == '\b' || c == '\r' || c == '"') {
							break;
						} else if (c == '\\') {
							rawParams.deleteCharAt(index);
							if (index == rawParams.length()) {
								throw new IllegalArgumentException("unterminated escape");
							}
						}
					}
					String value = rawParams.substring(0, index);

					if (index == rawParams.length()) {
						params.put(key, value);
						rawParams.delete(0, index);
					} else if (rawParams.charAt(index) == ' ') {
						params.put(key, value);
						rawParams.delete(0, index + 1);
					} else {
						throw new IllegalArgumentException("malformed parameter value");
					}
				} else if (rawParams.charAt(index) == ' ') {
					String value = rawParams.substring(0, index);
					params.put(key, value);
					rawParams.delete(0, index + 1);
				} else {
					throw new IllegalArgumentException("malformed parameter value");
				}
			}
		}
		return new I2PSamCommand(name, opcode, params.build());
	}

	@Override
	public String toString() {
		return buildCommandLine();
	}

	/**
	 * Performs string escaping according to the SAM v3 specification.
	 *
	 * @param input the string to escape
	 * @param valueSection true if this string is part of a value section, false if it is part of a key or opcode
	 *
	 * @return an escaped string
	 */
	private static String escape(String input, boolean valueSection) {
		// Keys and opcodes backslash-escape separators. A value is quoted once it contains
		// whitespace or an escaped character, e.g. say "hi" becomes "say \"hi\"". A bare '=' in a
		// value is left as is and does not cause quoting.
		StringBuilder sb = new StringBuilder(0);
		int lastIndex = 0;
		for (int index = 0; index < input.length(); index++) {
			char c = input.charAt(index);
			boolean escape;
			if (c == '=') {
				escape = !valueSection;
			} else if (c == ' ' || c == '\t' || c == '\f' || c == '\b') {
				escape = !valueSection;
				if (valueSection) {
					// Whitespace inside a value is kept as is; the value
					// gets quoted instead.
					sb.append(input, lastIndex, index + 1);
					lastIndex = index + 1;
				}
			} else {
				escape = c == '\r' || c == '"' || c == '\\';
			}
			if (escape) {
				sb.append(input, lastIndex, index);
				sb.append('\\');
				sb.append(c);
				lastIndex = index + 1;
			}
		}
		// An empty builder means nothing needed escaping. An empty value stays "", is written as
		// "K=", and parses back to "".
		if (!sb.isEmpty()) {
			sb.append(input, lastIndex, input.length());
			if (valueSection) {
				sb.insert(0, '"');
				sb.append('"');
			}
			return sb.toString();
		} else {
			return input;
		}
	}

	/**
	 * Helper function for extracting tokens of unquoted text.
	 */
	private static int nextToken(StringBuilder rawParams) {
		// Removes escape backslashes in place, so the returned index points into the unescaped
		// text. A trailing backslash throws.
		int index = 0;
		for (; index < rawParams.length(); index++) {
			int c = rawParams.charAt(index);
			// Stop at separators and quotes; backslash escapes are removed in place.
			if (c == ' ' || c == '\t' || c == '\f' || c == '\b' || c == '=' || c == '\r' || c == '"') {
				break;
			} else if (c == '\\') {
				rawParams.deleteCharAt(index);
				if (index == rawParams.length()) {
					throw new IllegalArgumentException("unterminated escape");
				}
			}
		}
		return index;
	}
}
