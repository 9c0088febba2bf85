/*
 * Writes three records to a file named fruit, reads one back, replaces it and deletes another,
 * printing each result. Then it lists every key with its data through a select, closes the file
 * and reopens it in the same session to show the records survive.
 */
package com.tangosol.io.lh.example;

import com.tangosol.io.lh.JLHSession;
import com.tangosol.io.lh.LHException;
import com.tangosol.io.lh.LHFile;
import com.tangosol.io.lh.LHSelect;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
* A first use of the record store: open, write, read, replace, delete, list the keys, close,
* reopen. The directory is the first argument, or a new temporary one.
*/
public class LHExample
	{
	public static void main(String[] asArg)
			throws LHException, IOException
		{
		String     sDir    = asArg.length > 0 ? asArg[0] : Files.createTempDirectory("lh").toString();
		JLHSession session = new JLHSession(0);
		Properties options = new Properties();
		options.setProperty("Create", "true");

		// Create is needed only the first time; the reopen passes no options and finds the file
		// there.
		LHFile file = session.open(sDir, "fruit", options);
		System.out.println("opened " + file.getFileName() + " in " + sDir);
		file.writeRecord(bytes("apple"), bytes("red"));
		file.writeRecord(bytes("banana"), bytes("yellow"));
		file.writeRecord(bytes("cherry"), bytes("dark red"));
		System.out.println("apple  -> " + string(file.readRecord(bytes("apple"))));
		file.writeRecord(bytes("apple"), bytes("green"));
		System.out.println("apple  -> " + string(file.readRecord(bytes("apple"))) + " (replaced)");
		file.deleteRecord(bytes("banana"));
		// readRecord gives null for the deleted key, which string prints as null.
		System.out.println("banana -> " + string(file.readRecord(bytes("banana"))) + " (deleted)");
		list(file);
		file.close();

		file = session.open(sDir, "fruit", new Properties());
		System.out.println("reopened, " + file.getRecordCount() + " records:");
		list(file);
		file.close();
		}

	static void list(LHFile file)
			throws LHException
		{
		LHSelect select = file.select();
		// nextKey gives null after the last key; each key's data is then read by the key.
		for (byte[] abKey; (abKey = select.nextKey()) != null; )
			System.out.println("  " + string(abKey) + " = " + string(file.readRecord(abKey)));
		select.close();
		}

	static byte[] bytes(String s)
		{
		return s.getBytes(StandardCharsets.UTF_8);
		}

	static String string(byte[] ab)
		{
		return ab == null ? "null" : new String(ab, StandardCharsets.UTF_8);
		}
	}
