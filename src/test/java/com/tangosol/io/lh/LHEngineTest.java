/*
 * Checks the linear-hashing file engine on 64-byte frames. The properties checked are that splits
 * and merges keep every record, that overflow chains hold records while a group lock stops
 * resizing, that freed overflow frames are reused, and that the header fields on disk match the
 * counts written. Each test opens a fresh file in a temporary folder and compares it with a map
 * kept alongside. The header is read straight from disk: a short header length at offset 0, frame
 * size at 2, modulo at 6, a free-frame field at 10, a size total at 14 and the record count at 22.
 */
package com.tangosol.io.lh;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.tangosol.io.lh.LHFileTest.b;
import static com.tangosol.io.lh.LHFileTest.keys;
import static org.junit.Assert.*;

/**
* The rules the engine rests on, seen on files of 64-byte frames.
*/
public class LHEngineTest
    {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    LHFile open()
            throws LHException
        {
        Properties options = new Properties();
        options.setProperty("Create", "true");
        options.setProperty("FrameSize", "64");
        // Creates, or reopens, file "t" in the test's temporary folder with 64-byte frames.
        return new JLHSession(0).open(m_tmp.getRoot().getPath(), "t", options);
        }

    File file(String sExt)
        {
        // The group file uses extension "lk", which starts with the header, and the overflow file
        // uses "ov".
        return new File(m_tmp.getRoot(), "t." + sExt);
        }

    // The group 0 header as it is on disk.
    ByteBuffer header()
            throws IOException
        {
        // The header is 26 bytes, as the short at offset 0 also records, and is read fresh from
        // disk on each call.
        byte[] ab = new byte[26];
        try (RandomAccessFile raf = new RandomAccessFile(file("lk"), "r"))
            {
            raf.readFully(ab);
            }
        return ByteBuffer.wrap(ab);
        }

    int modulo()
            throws IOException
        {
        return header().getInt(6);
        }

    static void check(LHFile file, Map<String, byte[]> map)
            throws LHException
        {
        // The record count, the set of selected keys and every value must all match the map.
        assertEquals(map.size(), file.getRecordCount());
        assertEquals(map.keySet(), keys(file.select()));
        for (Map.Entry<String, byte[]> entry : map.entrySet())
            assertArrayEquals(entry.getKey(), entry.getValue(), file.readRecord(b(entry.getKey())));
        }

    @Test
    public void testSplitAndMergeKeepEveryRecord()
            throws Exception
        {
        LHFile              file = open();
        Map<String, byte[]> map  = new HashMap<>();
        Random              rnd  = new Random(7);
        for (int i = 0; i < 1500; i++)
            {
            // Every 50th record is 500 bytes, well past one 64-byte frame, so overflow frames are
            // used. The rest are 0 to 29 bytes.
            byte[] ab = new byte[i % 50 == 0 ? 500 : rnd.nextInt(30)];
            rnd.nextBytes(ab);
            file.writeRecord(b("k" + i), ab);
            map.put("k" + i, ab);
            }
        check(file, map);
        int nGrown = modulo();
        // 1500 records grow the modulo past 500 groups through splits.
        assertTrue(nGrown > 500);

        // replacements of the same and of other lengths, and deletions, anywhere in the chains
        for (int i = 0; i < 3000; i++)
            {
            String sKey = "k" + rnd.nextInt(1500);
            if (map.containsKey(sKey) && rnd.nextBoolean())
                {
                file.deleteRecord(b(sKey));
                map.remove(sKey);
                }
            else
                {
                // Half of the replacements of an existing key keep its old length, and the rest
                // take a new length from 0 to 99.
                byte[] ab = new byte[rnd.nextBoolean() && map.containsKey(sKey)
                        ? map.get(sKey).length : rnd.nextInt(100)];
                rnd.nextBytes(ab);
                file.writeRecord(b(sKey), ab);
                map.put(sKey, ab);
                }
            }
        check(file, map);

        // Iterates over a copied key array because the map shrinks inside the loop. Deletions stop
        // once 10 records are left.
        for (String sKey : map.keySet().toArray(new String[0]))
            if (map.size() > 10)
                {
                file.deleteRecord(b(sKey));
                map.remove(sKey);
                }
        check(file, map);
        // Deleting all but 10 records merges groups back below 30.
        assertTrue(modulo() < 30);
        file.close();
        }

    @Test
    public void testOverflowChains()
            throws Exception
        {
        LHFile              file = open();
        Map<String, byte[]> map  = new HashMap<>();

        // A group lock stops resizing, so every record goes into group 0's chain.
        assertTrue(file.lockGroup(0, false));
        for (int i = 0; i < 200; i++)
            {
            // Lengths cycle through 0, 11, ..., 66 bytes, filled with the record's index.
            byte[] ab = new byte[i % 7 * 11];
            Arrays.fill(ab, (byte) i);
            file.writeRecord(b("key" + i), ab);
            map.put("key" + i, ab);
            }
        for (int i = 0; i < 200; i += 3)
            {
            // Odd indexes pass null. Map.compute removes a key when the function returns null, so
            // the map expects updateRecord with null to delete the record.
            byte[] ab = i % 2 == 0 ? new byte[i % 5 * 40] : null;
            file.updateRecord(b("key" + i), ab, false);
            map.compute("key" + i, (k, v) -> ab);
            }
        // The locked group never split, and its chain spans more than 100 overflow frames.
        assertEquals(1, modulo());
        assertTrue(file("ov").length() > 100 * 64);
        check(file, map);

        // The next update catches up with the splits held back.
        file.unlockGroup(0);
        file.writeRecord(b("last"), b("x"));
        map.put("last", b("x"));
        // A single write after the unlock brings the modulo past 50, catching up with the splits
        // held back.
        assertTrue(modulo() > 50);
        check(file, map);
        file.close();
        }

    @Test
    public void testFreedFramesAreReused()
            throws Exception
        {
        LHFile file = open();
        long   cbOV = 0;
        for (int i = 0; i < 5; i++)
            {
            // A 3000-byte record needs many overflow frames, and deleting it leaves the free-frame
            // field at offset 10 nonzero.
            file.writeRecord(b("big" + i), new byte[3000]);
            file.deleteRecord(b("big" + i));
            assertNotEquals(0, header().getInt(10));
            if (i == 0)
                cbOV = file("ov").length();
            // The overflow file's length after the first round never grows, so later rounds reuse
            // the freed frames.
            assertEquals(cbOV, file("ov").length());
            }
        assertEquals(1, modulo());
        file.close();
        }

    @Test
    public void testHeaderOnDisk()
            throws Exception
        {
        LHFile file    = open();
        long   lAlpha  = 0;
        for (int i = 0; i < 300; i++)
            {
            byte[] abKey = b("key" + i);
            file.writeRecord(abKey, new byte[i]);
            int cb = 1 + abKey.length + i;
            // For example, "key0" with 0 data bytes gives cb = 5 and adds 1 + 5 + 1 = 7, while
            // "key200" with 200 bytes gives cb = 207 and adds 2 + 207 + 1 = 210.
            lAlpha += (cb < 128 ? 1 : 2) + cb + 1;
            }
        file.close();

        ByteBuffer buf = header();
        assertEquals(26, buf.getShort(0));
        assertEquals(64, buf.getInt(2));
        // The group file is the header plus one frame per group.
        assertEquals(26 + 64L * modulo(), file("lk").length());
        assertEquals(lAlpha, buf.getLong(14));
        assertEquals(300, buf.getInt(22));

        file = open();
        // clear resets the modulo to 1, zeroes the fields at 10, 14 and 22, cuts the group file to
        // the header plus one frame, and empties the overflow file.
        file.clear();
        buf = header();
        assertEquals(1, buf.getInt(6));
        assertEquals(0, buf.getInt(10));
        assertEquals(0, buf.getLong(14));
        assertEquals(0, buf.getInt(22));
        assertEquals(26 + 64, file("lk").length());
        assertEquals(0, file("ov").length());
        file.close();
        }
    }
