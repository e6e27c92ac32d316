package valdenia.friendcode.sam;

import valdenia.friendcode.util.ConfigUtil;

import java.security.SecureRandom;
import java.util.Properties;

import org.apache.commons.codec.binary.Base32;

/**
 * I2PSamAuthUtil deals with strong authentication
 * values in minecraft_friendcode.config for the SAM API.
 */
public class I2PSamAuthUtil
{
	private static final String DEFAULT_USERNAME = "minecraft_friendcode";

	public record AuthenticationPair(String user, String password) {}
	/**
	 * Used when no strong pair can be read or stored. Its username is the one that I2PSamControl
	 * asks the bridge to remove with AUTH REMOVE.
	 */
	private static final AuthenticationPair INSECURE_FALLBACK = new AuthenticationPair(DEFAULT_USERNAME, "friendcode");

	/**
	 * Returns the default (as long as it's not broken) authentication pair to send to I2P.
	 *
	 * @return authentication pair, an insecure fallback if strong auth is broken
	 */
	public static AuthenticationPair getAuthPair() {
		// If we have strong auth, use it
		final var strongAuthPair = getStrongAuthPair();
		if (strongAuthPair != null)
		{
			return strongAuthPair;
		}

		// Otherwise use the fallback pair.
		return INSECURE_FALLBACK;
	}

	/**
	 * Generates a strong authentication pair, stores it in
	 * minecraft_friendcode.config, then returns it.
	 *
	 * @return authentication pair
	 */
	public static AuthenticationPair upgradeAuthPair()
	{
		SecureRandom rand = new SecureRandom();
		// 16 random bytes encode to 26 Base32 characters plus 6 '=' of padding, and the padding
		// stays in the stored password.
		byte[] bytes = new byte[16];
		rand.nextBytes(bytes);
		String b32 = new Base32().encodeToString(bytes);

		Properties auth = new Properties();
		auth.setProperty("i2p.sam.username", DEFAULT_USERNAME);
		auth.setProperty("i2p.sam.password", b32);

		// The new password is returned only if it was stored. Otherwise the caller gets the
		// fallback, which matches what later reads return.
		if (ConfigUtil.updateSettings(auth)) {
			return new AuthenticationPair(DEFAULT_USERNAME, b32);
		}
		else
		{
			// Something's broken! We can't auth strongly!
			return INSECURE_FALLBACK;
		}
	}

	/**
	 * Returns true if we have a strong authentication pair generated
	 * that is stored in the configuration file.
	 *
	 * @return true if strong auth is present
	 */
	public static boolean isStrongAuth()
	{
		return getStrongAuthPair() != null;
	}

	/**
	 * Returns the strong authentication pair from minecraft_friendcode.config
	 *
	 * @return authentication pair if present, null if not
	 */
	private static AuthenticationPair getStrongAuthPair()
	{
		Properties auth = new Properties();
		if(ConfigUtil.getSettings(auth)) {
			String username = auth.getProperty("i2p.sam.username");
			String password = auth.getProperty("i2p.sam.password");

			// Both keys must be present. A config holding only one of them counts as no strong
			// auth.
			if(username != null && password != null) {
				return new AuthenticationPair(username, password);
			}
		}
		return null;
	}
}
