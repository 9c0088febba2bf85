/*
 * Exercises the record file that JLHSession.open hands out: records surviving flush, close and
 * reopen, values of many lengths, replace and delete, clear, select over a grown and shrunk file,
 * file, record and group locks, and the read-only and closed states. Every test opens the same
 * name "t" in its own temporary folder, so handles from separate sessions reach one shared file,
 * which is how the lock and close tests see each other. The helpers turn strings into bytes, build
 * the open options and drain selects, and fails and assertLocked check which exception a call
 * throws.
 */
package com.tangosol.io.lh;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
* The jobs of a file as a session hands it out.
*/
public class LHFileTest
    {
    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so no test starts with
     * file "t" and the first open of each test passes "Create".
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    static byte[] b(String s)
        {
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so a key such as "k12" round-trips
        // byte for byte and s(b(x)) equals x.
        return s.getBytes(StandardCharsets.ISO_8859_1);
        }

    static String s(byte[] ab)
        {
        // Null passes through, so a missing record from readRecord or updateRecord can be compared
        // with assertNull or against null.
        return ab == null ? null : new String(ab, StandardCharsets.ISO_8859_1);
        }

    // Opens file "t" of the temporary folder; each option is "Name" (true) or "Name=value".
    LHFile open(JLHSession session, String... asOption)
            throws LHException
        {
        Properties options = new Properties();
        for (String sOption : asOption)
            {
            // "FlushAllUpdates" splits into one part and is stored as "true"; "Name=value" splits
            // into two parts and stores the value.
            String[] as = sOption.split("=");
            options.setProperty(as[0], as.length > 1 ? as[1] : "true");
            }
        // Every call opens the same name in the same folder, so two sessions get two handles on
        // one file.
        return session.open(m_tmp.getRoot().getPath(), "t", options);
        }

    // Drains and closes a select, checking that no key comes twice.
    static Set<String> keys(LHSelect select)
            throws LHException
        {
        Set<String> set = new HashSet<>();
        // The loop stops at the first null from nextKey, and a key that comes twice fails the test
        // because HashSet.add returns false for it.
        for (byte[] ab; (ab = select.nextKey()) != null; )
            assertTrue(set.add(s(ab)));
        select.close();
        return set;
        }

    interface Job
        {
        void run() throws LHException;
        }

    /**
     * The class must match exactly, so a subclass of clz fails too. The AssertionError from fail
     * is not an LHException, so it escapes the catch and fails the test when the job throws
     * nothing.
     */
    static void fails(Class<? extends LHException> clz, Job job)
        {
        try
            {
            job.run();
            fail("expected " + clz.getSimpleName());
            }
        catch (LHException e)
            {
            assertEquals(clz, e.getClass());
            }
        }

    @Test
    public void testCountFlushCloseReopen()
            throws LHException
        {
        JLHSession session = new JLHSession(0);
        // The folder is still empty, so an open without "Create" must fail with LHIOException.
        fails(LHIOException.class, () -> open(session));

        LHFile file = open(session, "Create");
        for (int i = 0; i < 500; i++)
            file.writeRecord(b("k" + i), b("value " + i));
        assertEquals(500, file.getRecordCount());
        file.flush();
        file.close();

        // Reopening without options must still report all 500 records written and flushed before
        // the close.
        file = open(session);
        assertEquals(500, file.getRecordCount());
        for (int i = 0; i < 100; i++)
            file.deleteRecord(b("k" + i));
        assertEquals(400, file.getRecordCount());
        file.close();

        // "Create" on a file that exists reopens it with its 400 records; it does not empty it.
        file = open(session, "Create");
        assertEquals(400, file.getRecordCount());
        assertNull(file.readRecord(b("k99")));
        for (int i = 100; i < 500; i++)
            assertEquals("value " + i, s(file.readRecord(b("k" + i))));
        file.close();
        }

    @Test
    public void testReadWriteSizes()
            throws LHException
        {
        LHFile file = open(new JLHSession(0), "Create", "FlushAllUpdates");
        assertNull(file.readRecord(b("absent")));

        // Lengths run from empty up to 5000 bytes, and each value is first written as all zeros.
        int[] acb = {0, 1, 100, 507, 508, 2000, 5000};
        for (int cb : acb)
            file.writeRecord(b("r" + cb), new byte[cb]);
        // An empty key is a legal key and counts as a record of its own.
        file.writeRecord(new byte[0], b("empty key"));
        for (int cb : acb)
            {
            byte[] ab = new byte[cb];
            // The cast keeps the low 8 bits, for example 2000 = 7*256 + 208 gives bytes of 208
            // (-48 signed) and 5000 gives 136. Every nonempty value is therefore nonzero, so a
            // leftover zero-filled value would fail the compare.
            Arrays.fill(ab, (byte) cb);
            file.writeRecord(b("r" + cb), ab);      // same length: replaced in place
            assertArrayEquals(ab, file.readRecord(b("r" + cb)));
            }
        for (int cb : acb)
            {
            // Each value now changes length, for example r5000 drops from 5000 bytes to the 8 of
            // "now 5000" and r0 grows from 0 to 5.
            file.writeRecord(b("r" + cb), b("now " + cb));
            assertEquals("now " + cb, s(file.readRecord(b("r" + cb))));
            }
        assertEquals("empty key", s(file.readRecord(new byte[0])));
        // 7 keys plus the empty key make 8; rewriting a key never adds a record.
        assertEquals(acb.length + 1, file.getRecordCount());
        file.close();
        }

    @Test
    public void testDeleteAndUpdateReturnOld()
            throws LHException
        {
        LHFile file = open(new JLHSession(0), "Create");
        // Deleting an absent key throws, while reading one returns null.
        fails(LHRecordNotFoundException.class, () -> file.deleteRecord(b("a")));

        // updateRecord returns the value it replaced, so the first call on an absent key returns
        // null.
        assertNull(file.updateRecord(b("a"), b("one"), true));
        assertEquals("one", s(file.updateRecord(b("a"), b("two"), true)));
        assertEquals("two", s(file.updateRecord(b("a"), b("three"), true)));
        file.writeRecord(b("b"), b("bee"));
        // A null value removes the record, as the read after it and the count of 0 show.
        assertEquals("three", s(file.updateRecord(b("a"), null, true)));
        assertNull(file.readRecord(b("a")));
        file.deleteRecord(b("b"));
        assertNull(file.readRecord(b("b")));
        assertEquals(0, file.getRecordCount());
        file.close();
        }

    @Test
    public void testClear()
            throws LHException
        {
        LHFile file = open(new JLHSession(0), "Create");
        for (int round = 0; round < 2; round++)
            {
            for (int i = 0; i < 300; i++)
                file.writeRecord(b("k" + i), b("v" + i));
            // The first clear runs under an open select, the second alone.
            LHSelect select = round == 0 ? file.select() : null;
            file.clear();
            assertEquals(0, file.getRecordCount());
            assertNull(file.readRecord(b("k7")));
            if (select != null)
                {
                // A select opened over 300 keys must yield nothing once clear has run.
                assertNull(select.nextKey());
                select.close();
                }
            }
        file.writeRecord(b("x"), b("y"));
        // After two clears the file still takes writes, and a new select sees only the one new
        // key.
        assertEquals(Set.of("x"), keys(file.select()));
        file.close();
        }

    @Test
    public void testSelectAfterGrowthAndShrink()
            throws LHException
        {
        LHFile      file    = open(new JLHSession(0), "Create");
        Set<String> setKeys = new HashSet<>();
        for (int i = 0; i < 3000; i++)
            {
            file.writeRecord(b("key" + i), b("record number " + i));
            setKeys.add("key" + i);
            }
        // All 3000 keys must come back, each once.
        assertEquals(setKeys, keys(file.select()));
        for (int i = 0; i < 2950; i++)
            {
            file.deleteRecord(b("key" + i));
            setKeys.remove("key" + i);
            }
        // Only key2950 to key2999 remain, so the select must give exactly these 50 keys.
        assertEquals(setKeys, keys(file.select()));
        file.close();
        }

    @Test
    public void testFileAndRecordLocks()
            throws LHException
        {
        LHFile file1 = open(new JLHSession(0), "Create");
        LHFile file2 = open(new JLHSession(0));

        assertTrue(file1.lockFile(false));
        assertTrue(file2.lockFile(false));
        // file2 holds a shared file lock, so file1's exclusive request is refused as held by
        // another handle.
        assertLocked(true, () -> file1.lockFile(true));
        // file1 already holds this lock, so a second request is refused as held by itself
        // (isLockedByOther false).
        assertLocked(false, () -> file1.lockFile(false));
        file2.unlockFile();
        file1.unlockFile();
        assertTrue(file2.lockFile(true));
        assertLocked(true, () -> file1.lockFile(false));
        file2.unlockFile();

        assertTrue(file1.lockRecord(b("k"), true));
        // file1 holds "k" exclusively, so file2 cannot take even a shared lock on it, though a
        // different key at 218 is free.
        assertLocked(true, () -> file2.lockRecord(b("k"), false));
        assertLocked(false, () -> file1.lockRecord(b("k"), false));
        assertTrue(file2.lockRecord(b("other"), true));
        file1.unlockRecord(b("k"));
        assertTrue(file2.lockRecord(b("k"), false));
        // After the unlock, two handles hold shared locks on "k" at once.
        assertTrue(file1.lockRecord(b("k"), false));

        // Closing a file releases its locks.
        assertTrue(file1.lockFile(true));
        file1.close();
        assertTrue(file2.lockFile(true));
        file2.unlockRecord(b("k"));
        LHFile file3 = open(new JLHSession(0));
        // file3 can take "k" exclusively only because file2 unlocked it and file1's shared lock
        // went with its close.
        assertTrue(file3.lockRecord(b("k"), true));
        file3.close();
        file2.close();
        }

    /**
     * The cast makes any other LHException end in a ClassCastException. fOther true means the lock
     * is held by a different handle, false means by the caller.
     */
    static void assertLocked(boolean fOther, Job job)
        {
        try
            {
            job.run();
            fail("expected LHAlreadyLockedException");
            }
        catch (LHException e)
            {
            // The AssertionError from fail is not an LHException, so a job that succeeds fails the
            // test.
            assertEquals(fOther, ((LHAlreadyLockedException) e).isLockedByOther());
            }
        }

    @Test
    public void testGroupLocks()
            throws LHException
        {
        JLHSession session = new JLHSession(0);
        LHFile     file1   = open(session, "Create");
        LHFile     file2   = open(new JLHSession(0));
        // file1 and file3 share one session, and file2 has its own.
        LHFile     file3   = open(session);

        assertTrue(file1.lockGroup(0, true));
        assertEquals(0, file1.getGroupLockId());
        // Group locks refuse by returning false, where file and record locks throw; even the
        // holder's second request is refused.
        assertFalse(file1.lockGroup(0, false));
        assertFalse(file2.lockGroup(0, false));
        file1.unlockGroup(0);
        assertTrue(file2.lockGroup(0, false));
        // Both requests with false succeed together, yet file1's request with true at 263 is
        // refused while they hold it.
        assertTrue(file3.lockGroup(0, false));
        assertFalse(file1.lockGroup(0, true));
        file3.unlockGroup(0);

        // Closing a file releases its group lock.
        file2.close();
        // file3 unlocked at 264 and file2 held the group until its close, so file1 can take it
        // again.
        assertTrue(file1.lockGroup(0, true));
        assertEquals(0, file1.getGroupLockId());
        file1.close();
        file3.close();
        }

    @Test
    public void testReadOnlyAndClosed()
            throws LHException
        {
        LHFile file = open(new JLHSession(0), "Create");
        file.writeRecord(b("k"), b("v"));
        LHSelect select = file.select();
        file.close();
        // After close every record, select and lock call throws LHNotActiveException.
        fails(LHNotActiveException.class, () -> file.readRecord(b("k")));
        fails(LHNotActiveException.class, () -> file.writeRecord(b("k"), b("w")));
        fails(LHNotActiveException.class, () -> file.select());
        fails(LHNotActiveException.class, () -> file.lockRecord(b("k"), true));
        // A select opened before its file closed can still be closed without error; nextKey after
        // its own close throws.
        select.close();
        fails(LHNotActiveException.class, () -> select.nextKey());

        LHFile fileRO = open(new JLHSession(0), "ReadOnly");
        assertEquals("v", s(fileRO.readRecord(b("k"))));
        // A read-only handle can read but throws LHReadOnlyException on every change.
        fails(LHReadOnlyException.class, () -> fileRO.writeRecord(b("k"), b("w")));
        fails(LHReadOnlyException.class, () -> fileRO.deleteRecord(b("k")));
        fails(LHReadOnlyException.class, () -> fileRO.clear());
        // While a read-only handle is open, a plain open on the file is refused with LHException
        // itself, not a subclass, since fails checks the exact class.
        fails(LHException.class, () -> open(new JLHSession(0)));
        fileRO.close();
        LHFile fileRW = open(new JLHSession(0));
        // Once the read-only handle is closed, a read-write handle can write again.
        fileRW.writeRecord(b("k"), b("w"));
        fileRW.close();
        }

    @Test
    public void testClosingOneFileLeavesOthers()
            throws LHException
        {
        LHFile   file1  = open(new JLHSession(0), "Create");
        LHFile   file2  = open(new JLHSession(0));
        LHFile   file3  = open(new JLHSession(0));
        file1.writeRecord(b("a"), b("1"));
        LHSelect select = file1.select();

        file2.close();
        // Closing file2 leaves file1 working.
        assertEquals("1", s(file1.readRecord(b("a"))));
        file3.writeRecord(b("b"), b("2"));
        file1.close();
        assertEquals("2", s(file3.readRecord(b("b"))));
        // The select still drains after its own file closed, and it sees "b", which file3 wrote
        // after the select was opened.
        assertEquals(Set.of("a", "b"), keys(select));
        file3.close();
        }
    }
