package ru.meldator.common.util;

public final class Hex
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex()
	{
	}

	/** Decodes contiguous hex digits of either case. */
	public static byte[] decode(String hex)
	{
		if ((hex.length() & 1) != 0)
			throw new IllegalArgumentException("odd hex length: " + hex.length());

		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = (byte)(digit(hex.charAt(2 * i)) << 4 | digit(hex.charAt(2 * i + 1)));
		return result;
	}

	private static int digit(char c)
	{
		int digit = Character.digit(c, 16);
		if (digit < 0)
			throw new IllegalArgumentException("not a hex digit: " + c);
		return digit;
	}

	public static String encode(byte[] data)
	{
		return encode(data, 0, 0);
	}

	/** Hex with a space after every {@code group} bytes. */
	public static String encode(byte[] data, int group)
	{
		return encode(data, group, 0);
	}

	/** Hex with a space after every {@code group} bytes and a line break after every {@code line} groups; 0 means none. */
	public static String encode(byte[] data, int group, int line)
	{
		StringBuilder sb = new StringBuilder(data.length * 3);
		for (int i = 0; i < data.length; i++)
		{
			if (i > 0 && group > 0 && i % group == 0)
				sb.append(line > 0 && i % (group * line) == 0 ? '\n' : ' ');
			sb.append(DIGITS[(data[i] >> 4) & 0xF]).append(DIGITS[data[i] & 0xF]);
		}
		return sb.toString();
	}
}
