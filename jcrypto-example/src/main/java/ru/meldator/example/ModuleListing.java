package ru.meldator.example;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import ru.meldator.common.util.Hex;
import ru.meldator.crypto.gost3411.GostR341112v256Spi;

/**
 * Build step: writes {@code jcrypto-modules.txt} into the given lib folder, one line {@code jar=digest} for each
 * jcrypto jar there, with the digest of the project's own GOST R 34.11-2012 256-bit implementation.
 */
public final class ModuleListing
{
	public static void main(String[] args) throws IOException
	{
		File lib = new File(args[0]);
		File[] jars = lib.listFiles((dir, name) -> name.startsWith("jcrypto-") && name.endsWith(".jar"));
		Arrays.sort(jars);
		StringBuilder listing = new StringBuilder();
		for (File jar : jars)
		{
			byte[] data = Files.readAllBytes(jar.toPath());
			GostR341112v256Spi digest = new GostR341112v256Spi();
			digest.engineUpdate(data, 0, data.length);
			listing.append(jar.getName()).append('=').append(Hex.encode(digest.engineDigest())).append('\n');
		}
		Files.write(new File(lib, "jcrypto-modules.txt").toPath(), listing.toString().getBytes(StandardCharsets.UTF_8));
	}
}
